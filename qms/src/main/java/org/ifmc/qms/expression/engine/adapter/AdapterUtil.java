package org.ifmc.qms.expression.engine.adapter;

import java.util.Date;

import org.ifmc.qms.util.DateUtils;

/**
 * Puts values into the form the engine's methods read: dates become text in the pattern
 * {@link #DATE_FORMAT}; other values are kept.
 */
public class AdapterUtil {

	public static final String DATE_FORMAT = "MM-dd-yyyy";

	public static Object convertToReqdFormat(Object value) {
		if (value instanceof Date) {
			return DateUtils.getDate((Date) value, DATE_FORMAT);
		}
		return value;
	}
}
