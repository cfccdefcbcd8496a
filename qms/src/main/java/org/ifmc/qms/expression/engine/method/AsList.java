package org.ifmc.qms.expression.engine.method;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ifmc.qms.expression.engine.adapter.Context;

/**
 * AsList(value): the value as a list, for methods that take a list where a form gives one value: a
 * list stays as it is, a missing value gives an empty list, any other value a list of that value.
 */
public class AsList extends Method {

	@Override
	protected List<Object> internalExecute(Context context) {
		Object value = arguments.isEmpty() ? null : arguments.get(0);
		List<Object> list = new ArrayList<Object>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}
}
