package org.ifmc.qms.datamodel;

import org.ifmc.qms.emf.ModelObject;

/**
 * How a question is shown and answered: one box per answer (CHECKBOX), a choice of one answer (COMBO),
 * a text or a date.
 */
public enum Display implements ModelObject.Literal {

	CHECKBOX(1), COMBO(2), TEXT(14), DATE(19);

	private final int value;

	Display(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
