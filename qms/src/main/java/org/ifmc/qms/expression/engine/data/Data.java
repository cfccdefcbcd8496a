package org.ifmc.qms.expression.engine.data;

/**
 * A value that the expression engine reads from a form or an adapter, with its type.
 */
public interface Data {

	Object getValue();

	DataTypes.Type getType();
}
