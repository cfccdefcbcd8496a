package org.ifmc.qms.form.validation;

/**
 * Keys of the framework's own form fields; applications extend this with theirs.
 */
public interface FormFields {

	// Report parameters
	public static final String REPORTS_FROM_DATE = "REPORTS_FROM_DATE";
	public static final String REPORTS_TO_DATE = "REPORTS_TO_DATE";
	public static final String REPORTS_EVENT = "REPORTS_EVENT";
}
