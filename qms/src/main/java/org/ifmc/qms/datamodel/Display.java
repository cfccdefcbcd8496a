package org.ifmc.qms.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.ifmc.qms.emf.ModelObject;

/**
 * How a question is shown and answered: one box per answer (CHECKBOX), a choice of one answer (COMBO),
 * a grid whose answer holds questions answered row by row (GRID), a text or a date; the record files' kinds
 * besides: a box of its own (CHECKBOX_2STATE), a text only shown (DISPLAYTEXT), dates that may be not available,
 * ongoing or a date only (DATE_NA, DATE_ONGOING, DATE_ONLY) and a birth date (BIRTH).
 */
public enum Display implements ModelObject.Literal {

	CHECKBOX(1), COMBO(2), GRID(9), BIRTH(13), TEXT(14), CHECKBOX_2STATE(15), DISPLAYTEXT(16), DATE(19), DATE_NA(20),
	DATE_ONGOING(22), DATE_ONLY(23);

	/** The kinds of question whose answers the user writes, rather than picks among the question's answers. */
	public static final Collection<Display> SUBJECT_VALUES = Collections.unmodifiableList(Arrays.asList(TEXT, DATE, DATE_NA,
			DATE_ONGOING, DATE_ONLY, BIRTH));

	private final int value;

	Display(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
