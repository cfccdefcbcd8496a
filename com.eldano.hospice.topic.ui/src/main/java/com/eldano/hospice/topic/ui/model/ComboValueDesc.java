package com.eldano.hospice.topic.ui.model;

/**
 * One item of a combo box: the answer code that is stored and the description that is shown.
 */
public class ComboValueDesc {

	private final String value;

	private final String description;

	public ComboValueDesc(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	/** The text shown in the combo box: the description. */
	@Override
	public String toString() {
		return description;
	}
}
