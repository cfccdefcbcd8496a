package org.ifmc.qms.birthdate;

/**
 * How much of a birth date was submitted. The value is the code stored with the patient.
 */
public enum BirthdateSubmitCode {

	/** Only the year is known. */
	YEAR_ONLY("M"),

	/** The year and the month are known. */
	YEAR_MONTH("D"),

	/** The whole date is known. */
	FULL_DATE("S");

	private final String value;

	private BirthdateSubmitCode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
