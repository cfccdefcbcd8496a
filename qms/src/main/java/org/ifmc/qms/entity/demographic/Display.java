package org.ifmc.qms.entity.demographic;

import org.ifmc.qms.emf.ModelObject;

/**
 * The kind of value of a demographic property.
 */
public enum Display implements ModelObject.Literal {

	TEXT, DATE, NUMBER;

	@Override
	public int getValue() {
		return ordinal();
	}
}
