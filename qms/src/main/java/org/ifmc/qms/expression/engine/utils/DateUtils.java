package org.ifmc.qms.expression.engine.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;

/**
 * Dates and times as the rule methods read them: dates in a given pattern (by default
 * {@link #DATE_FORMAT}), times as "HH:mm".
 */
public class DateUtils {

	public static final String DATE_FORMAT = "MM-dd-yyyy";

	public static final String TIME_FORMAT = "HH:mm";

	/** The date of the time in milliseconds; without its time of day unless withTime. */
	public static Date getDate(long millis, boolean withTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		if (!withTime) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return c.getTime();
	}

	/** The date that the text gives in the pattern, read strictly. */
	public static Date getDate(String date, String format) throws ParseException {
		if (date == null) {
			throw new ParseException("No date", 0);
		}
		SimpleDateFormat f = new SimpleDateFormat(format);
		f.setLenient(false);
		String text = date.trim();
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(text, pos);
		if (d == null || pos.getIndex() != text.length()) {
			throw new ParseException("Not a date: " + date, pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
		}
		return d;
	}

	public static boolean isValidDate(String date, String format) {
		try {
			getDate(date, format);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidDate(String date) {
		return isValidDate(date, DATE_FORMAT);
	}

	public static boolean isValidTime(String time) {
		return time != null && time.trim().matches("\\d\\d:\\d\\d") && isValidDate(time, TIME_FORMAT);
	}

	/** The date at the time of day "HH:mm". */
	public static Date setHrMin(Date date, String time) throws ExpressionEngineException {
		if (date == null || !isValidTime(time)) {
			throw new ExpressionEngineException("Not a time: " + time);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.trim().substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(time.trim().substring(3, 5)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** The number of whole units of the Calendar field from d2 to d1 (negative when d1 is earlier). */
	public static int fieldDifference(Date d1, Date d2, int field) {
		return org.ifmc.qms.util.DateUtils.fieldDifference(d1, d2, field);
	}
}
