package com.eldano.hospice.report.validation;

import java.text.ParseException;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.exception.MethodException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.util.DateUtils;

/**
 * IsDateAfter(date1, date2, format): whether the first date is later than the second, both in the format.
 * Dates that cannot be read cannot be compared: an exception of severity INFO, which gives no error.
 */
public class IsDateAfter extends Method {

	@Override
	protected Boolean internalExecute(Context context) throws MethodException {
		String date1 = parseSingleValueArgument(0);
		String date2 = parseSingleValueArgument(1);
		String format = parseSingleValueArgument(2);
		try {
			if (DateUtils.isValidDate(date1, format) && DateUtils.isValidDate(date2, format)) {
				return DateUtils.getDate(date1, format).after(DateUtils.getDate(date2, format));
			}
		} catch (ParseException e) {
		}
		throw createMethodException("Dates that cannot be compared: " + date1 + ", " + date2,
				ExpressionEngineException.Severity.INFO);
	}
}
