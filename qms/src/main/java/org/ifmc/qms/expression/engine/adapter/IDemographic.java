package org.ifmc.qms.expression.engine.adapter;

import org.ifmc.qms.expression.engine.data.Data;

/**
 * Gives the engine the demographic fields of the current record: an expression names them
 * "Demographic.&lt;field&gt;".
 */
public interface IDemographic {

	Data getFieldValue(String field);
}
