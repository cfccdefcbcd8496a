package org.ifmc.qms.datamodel;

import org.ifmc.qms.emf.ModelObject;

/**
 * A yes or no of the question model, written "true" or "false", such as whether a question is enabled or
 * required.
 */
public enum Decision implements ModelObject.Literal {

	TRUE, FALSE;

	@Override
	public String getName() {
		return name().toLowerCase();
	}

	@Override
	public String getLiteral() {
		return getName();
	}

	@Override
	public int getValue() {
		return ordinal();
	}
}
