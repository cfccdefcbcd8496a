package org.ifmc.qms.expression.engine.data;

/**
 * The types of the values the engine handles.
 */
public interface DataTypes {

	/** Date values are held as text in the form's date pattern; List values as a java.util.List. */
	enum Type {
		String, Date, Number, List
	}
}
