package org.ifmc.qms.expression.engine.method;

import java.util.Collection;

import org.ifmc.qms.expression.engine.adapter.Context;

/**
 * IsEmpty(value): whether the value is missing, blank text or an empty list.
 */
public class IsEmpty extends Method {

	@Override
	protected Boolean internalExecute(Context context) {
		Object value = arguments.isEmpty() ? null : arguments.get(0);
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		return value == null || value.toString().trim().length() == 0;
	}
}
