package org.ifmc.qms.expression.engine.method;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.utils.DateUtils;

/**
 * IsDateAfter(date, otherDate, format): whether the first date lies after the other; a value that is not
 * a date in the format cannot be judged (INFO).
 */
public class IsDateAfter extends Method {

	@Override
	protected Boolean internalExecute(Context context) throws ExpressionEngineException {
		String date = parseSingleValueArgument(0);
		String other = parseSingleValueArgument(1);
		String format = parseSingleValueArgument(2);
		try {
			return DateUtils.getDate(date, format).after(DateUtils.getDate(other, format));
		} catch (Exception e) {
			throw createMethodException("Not dates in " + format + ": " + date + ", " + other, ExpressionEngineException.Severity.INFO);
		}
	}
}
