package org.ifmc.qms.ui.model.attribute.editor;

/**
 * One choice of a question with several answers: the answer's code (name), whether it is
 * chosen, and whether it stands for "not assessed".
 */
public class ChoiceLight {

	private final String name;

	private String description;

	private boolean selected;

	private boolean notAssessed;

	public ChoiceLight(String name) {
		this.name = name;
	}

	public ChoiceLight(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isNotAssessed() {
		return notAssessed;
	}

	public void setNotAssessed(boolean notAssessed) {
		this.notAssessed = notAssessed;
	}

	/** The code, then the text: "K. No payor source". */
	@Override
	public String toString() {
		return description == null ? name : name + ". " + description;
	}
}
