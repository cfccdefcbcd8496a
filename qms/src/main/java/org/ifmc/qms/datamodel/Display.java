package org.ifmc.qms.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.ifmc.qms.emf.ModelObject;

/**
 * How a question is shown and answered: one box per answer (CHECKBOX), a choice of one answer (COMBO),
 * a grid whose answer holds questions answered row by row (GRID), a text, a date, or a birth date that may be
 * partial (BIRTH).
 */
public enum Display implements ModelObject.Literal {

	CHECKBOX(1), COMBO(2), GRID(9), BIRTH(13), TEXT(14), DATE(19);

	/** The kinds of question whose answers the user writes, rather than picks among the question's answers. */
	public static final Collection<Display> SUBJECT_VALUES = Collections.unmodifiableList(Arrays.asList(TEXT, DATE));

	private final int value;

	Display(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
