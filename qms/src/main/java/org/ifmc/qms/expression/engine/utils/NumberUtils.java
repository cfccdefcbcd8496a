package org.ifmc.qms.expression.engine.utils;

/**
 * Number checks for field values.
 */
public class NumberUtils {

	/** Whether the text is a whole number (an optional sign and digits). */
	public static boolean isNumericInteger(String value) {
		return value != null && value.trim().matches("[-+]?\\d+");
	}
}
