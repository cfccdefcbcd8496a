package org.ifmc.qms.expression.engine.method.deprecated;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;

/**
 * IsValidLength(value, minLength[, maxLength]): whether the value's length lies between the two
 * (maxLength defaults to minLength, so one length asks for exactly that many characters). A missing
 * value has no valid length.
 */
public class IsValidLength extends Method {

	@Override
	protected Boolean internalExecute(Context context) {
		String value = parseSingleValueArgument(0);
		int min = Integer.parseInt(parseSingleValueArgument(1).trim());
		String max = parseSingleValueArgument(2);
		if (value == null) {
			return false;
		}
		return value.length() >= min && value.length() <= (max == null ? min : Integer.parseInt(max.trim()));
	}
}
