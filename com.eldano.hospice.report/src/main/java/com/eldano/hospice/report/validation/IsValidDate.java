package com.eldano.hospice.report.validation;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.util.DateUtils;

/**
 * IsValidDate(date, format): whether the text is a date in the format, e.g. IsValidDate(REPORTS_FROM_DATE,
 * 'MM-dd-yyyy').
 */
public class IsValidDate extends Method {

	@Override
	protected Boolean internalExecute(Context context) {
		return DateUtils.isValidDate(parseSingleValueArgument(0), parseSingleValueArgument(1));
	}
}
