package org.ifmc.qms.expression.engine.data;

/**
 * One value of a field; the value may be null or empty.
 */
public class SingleData implements Data {

	private final Object value;

	private final DataTypes.Type type;

	public SingleData(Object value, DataTypes.Type type) {
		this.value = value;
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public DataTypes.Type getType() {
		return type;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
