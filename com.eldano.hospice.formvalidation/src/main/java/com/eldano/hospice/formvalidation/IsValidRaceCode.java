/*
 * Expression method that is true when the first argument exactly equals one of the codes in the
 * RACE lookup table.
 */
package com.eldano.hospice.formvalidation;

import java.util.List;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.method.Method;

public class IsValidRaceCode extends Method {

	/**
	 * Reloaded from the configured table source on every execute; holds the last list loaded and
	 * is null before the first call.
	 */
	List raceCodes =  null;
	@Override
	protected Boolean internalExecute(Context context) throws ExpressionEngineException {
		// Parse the race code
		int raceCodeIndex = 0;
		String raceCodeAsStr = parseSingleValueArgument(raceCodeIndex);
		raceCodes = context.getConfiguration().getRegisteredTableDataSource().getCodes(null, null, "lookup", "RACE");
		return getRaceCodes().contains(raceCodeAsStr);
	}
	public List getRaceCodes() {
		return raceCodes;
	}

}
