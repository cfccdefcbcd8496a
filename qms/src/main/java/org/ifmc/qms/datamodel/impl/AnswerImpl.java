/*
 * An answer whose name, description and nested questions live in the model features of
 * DatamodelPackage. Its ticked and not assessed flags are plain Java fields outside the model.
 */
package org.ifmc.qms.datamodel.impl;

import org.eclipse.emf.common.util.EList;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.emf.ModelObject;

public class AnswerImpl extends ModelObject implements Answer {

	/**
	 * Starts true, so an answer counts as ticked until setSelected(false) says otherwise.
	 */
	private boolean selected = true;

	private boolean notAssessed;

	@Override
	public String getName() {
		return (String) get("name");
	}

	@Override
	public void setName(String name) {
		set("name", name);
	}

	@Override
	public String getDescription() {
		return (String) get("description");
	}

	@Override
	public void setDescription(String description) {
		set("description", description);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EList<Question> getQuestion() {
		return (EList<Question>) get("question");
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isNotAssessed() {
		return notAssessed;
	}

	public void setNotAssessed(boolean notAssessed) {
		this.notAssessed = notAssessed;
	}
}
