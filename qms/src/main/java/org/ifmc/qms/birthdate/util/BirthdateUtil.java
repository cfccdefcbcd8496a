package org.ifmc.qms.birthdate.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ifmc.qms.birthdate.BirthdateSubmitCode;
import org.ifmc.qms.util.DateUtils;

/**
 * Birth dates that may be partial: only the year, the year and the month, or the whole date, as
 * the submit code records. On screen the unknown parts are left blank in the MM-dd-yyyy form, so
 * "  -  -1950" is a year and "03-  -1950" a month and year.
 */
public class BirthdateUtil {

	private static final String FULL_DATE_PATTERN = "MM-dd-yyyy";

	private static final String DB_DATE_PATTERN = "yyyy-MM-dd";

	/** The date of the last calcBirthDate call, in MM-dd-yyyy form. */
	private String birthdate;

	/** The submit code of the last calcBirthDate call. */
	private String birthdateSubmitCode;

	public BirthdateUtil() {
	}

	/**
	 * Reads a birth date as entered, in one of the display patterns, and returns it as a whole
	 * date in MM-dd-yyyy form. A missing month or day counts as the first. The date and the
	 * submit code of the pattern that matched are kept for getBirthdate and
	 * getBirthdateSubmitCode. Text in no display pattern gives "" and no submit code.
	 */
	public String calcBirthDate(String entered) {
		birthdate = "";
		birthdateSubmitCode = null;
		if (entered == null) {
			return birthdate;
		}
		BirthdateSubmitCode[] codes = { BirthdateSubmitCode.FULL_DATE, BirthdateSubmitCode.YEAR_MONTH,
				BirthdateSubmitCode.YEAR_ONLY };
		for (BirthdateSubmitCode code : codes) {
			SimpleDateFormat f = new SimpleDateFormat(getDisplayDatePattern(code.getValue()));
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(entered, pos);
			if (d != null && pos.getIndex() == entered.length()) {
				birthdate = DateUtils.getDate(d, FULL_DATE_PATTERN);
				birthdateSubmitCode = code.getValue();
				break;
			}
		}
		return birthdate;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public String getBirthdateSubmitCode() {
		return birthdateSubmitCode;
	}

	/**
	 * The pattern a birth date is shown in for the submit code; the whole date for any code other
	 * than year only or year and month.
	 */
	public static String getDisplayDatePattern(String birthdateSubmitCode) {
		if (BirthdateSubmitCode.YEAR_ONLY.getValue().equalsIgnoreCase(birthdateSubmitCode)) {
			return "  -  -yyyy";
		}
		if (BirthdateSubmitCode.YEAR_MONTH.getValue().equalsIgnoreCase(birthdateSubmitCode)) {
			return "MM-  -yyyy";
		}
		return FULL_DATE_PATTERN;
	}

	/**
	 * The pattern a birth date is submitted in for the submit code: yyyy, yyyyMM or yyyyMMdd.
	 */
	public static String getSubmissionDatePattern(String birthdateSubmitCode) {
		if (BirthdateSubmitCode.YEAR_ONLY.getValue().equalsIgnoreCase(birthdateSubmitCode)) {
			return "yyyy";
		}
		if (BirthdateSubmitCode.YEAR_MONTH.getValue().equalsIgnoreCase(birthdateSubmitCode)) {
			return "yyyyMM";
		}
		return "yyyyMMdd";
	}

	/**
	 * The birth date in the display pattern of the submit code; "" for no date.
	 */
	public static String getDisplayFormattedDateString(Date birthDate, String birthdateSubmitCode)
			throws ParseException {
		if (birthDate == null) {
			return "";
		}
		return DateUtils.getDate(birthDate, getDisplayDatePattern(birthdateSubmitCode));
	}

	/**
	 * Reads the value in one pattern and writes it in another.
	 */
	public static String getFormattedDateString(String value, String fromPattern, String toPattern)
			throws ParseException {
		return DateUtils.getDate(getDateFromString(value, fromPattern), toPattern);
	}

	public static Date getDateFromString(String value, String pattern) throws ParseException {
		return DateUtils.getDate(value, pattern);
	}

	/**
	 * The date as the assessment history stores it, yyyy-MM-dd.
	 */
	public static String getDbFormattedDateString(Date date) {
		return DateUtils.getDate(date, DB_DATE_PATTERN);
	}
}
