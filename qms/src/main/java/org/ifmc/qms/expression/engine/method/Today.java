package org.ifmc.qms.expression.engine.method;

import java.util.Date;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.util.DateUtils;

/**
 * Today(format): today's date as text in the format.
 */
public class Today extends Method {

	@Override
	protected String internalExecute(Context context) {
		return DateUtils.getDate(new Date(), parseSingleValueArgument(0));
	}
}
