/*
 * Shared string keys: the demographic property names for the admission and discharge dates, two
 * visibility keys, and the question codes for admission date, reason for record and discharge
 * date.
 */
package com.eldano.hospice.commons.util;

public interface Constants {

	public static final String DEMO_ADMIT_DATE = "AdmitDate";

	public static final String DEMO_DISCHG_DATE = "DischargeDate";

	public static final String VISIBLE_RECORD_TYPE = "visibleRecordType";

	public static final String VISIBLE_STATE = "visibleState";

	public static final String ADMISSION_DATE_QCODE = "A0220";

	public static final String REASON_FOR_RECORD_QCODE = "A0250";

	public static final String DISCHARGE_DATE_QCODE = "A0270";

}
