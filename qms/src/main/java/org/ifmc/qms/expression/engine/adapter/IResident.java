package org.ifmc.qms.expression.engine.adapter;

import org.ifmc.qms.expression.engine.data.Data;

/**
 * Gives the engine the fields of the current record's patient: an expression names them
 * "Resident.&lt;field&gt;".
 */
public interface IResident {

	Data getFieldValue(String field);
}
