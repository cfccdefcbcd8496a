package org.ifmc.qms.expression.engine.adapter;

import java.util.List;

import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;

/**
 * The code tables that rule methods look codes up in.
 */
public interface TableDataSource {

	/** The codes of the table; empty when there is no such table. */
	List<String> getCodes(String topic, String version, String tableType, String tableName)
			throws ExpressionEngineException;
}
