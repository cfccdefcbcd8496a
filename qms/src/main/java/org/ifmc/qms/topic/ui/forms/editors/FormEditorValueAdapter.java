package org.ifmc.qms.topic.ui.forms.editors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.DatamodelFactory;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;

/**
 * The value of one question of a record as its field editor shows it: the descriptions of the chosen
 * answers (several for check boxes, one for a choice) or the text written (texts and dates). With
 * storing on, each value set is written into the question's selected answers at once; the wizard's
 * adapters keep the value only.
 */
public class FormEditorValueAdapter extends DefaultComboBoxValueAdapter {

	private final Question question;

	private final Display display;

	private final boolean storing;

	public FormEditorValueAdapter(Question question, Display display, boolean storing) {
		this.question = question;
		this.display = display;
		this.storing = storing;
		setModelObject(question);
	}

	public Question getQuestion() {
		return question;
	}

	/** Several answers for check boxes, otherwise one. */
	private boolean isList() {
		return display == Display.CHECKBOX || display == Display.CHECKBOX_2STATE;
	}

	/** Written by the user rather than chosen from the question's answers. */
	private boolean isWritten() {
		return Display.SUBJECT_VALUES.contains(display) || question.getAnswer().isEmpty();
	}

	/** The value of no answer. */
	public Object defaultEmptyValue() {
		return isList() ? new String[0] : "";
	}

	/** Writes the value into the question (when storing) before the listeners hear of it. */
	@Override
	public void setValue(Object value) {
		Object v = value == null ? defaultEmptyValue() : value;
		if (storing) {
			write(v);
		}
		super.setValue(v);
	}

	/** Reads the question's selected answers. */
	@Override
	public void load() {
		List<Answer> selected = question.getSelected();
		Object value;
		if (isList()) {
			String[] texts = new String[selected.size()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = selected.get(i).getDescription();
			}
			value = texts;
		} else {
			value = selected.isEmpty() || selected.get(0).getDescription() == null ? "" : selected.get(0).getDescription();
			// text being written keeps the spaces it ends with (the answer holds it trimmed)
			if (getValue() instanceof String && value.equals(((String) getValue()).trim())) {
				return;
			}
		}
		super.setValue(value);
	}

	/** Writes the value into the question's selected answers. */
	@Override
	public void store() {
		write(getValue());
	}

	private void write(Object value) {
		List<Answer> chosen = new ArrayList<Answer>();
		if (isList()) {
			List<?> texts = value instanceof Object[] ? Arrays.asList((Object[]) value) : new ArrayList<Object>();
			for (Answer a : question.getAnswer()) {
				if (texts.contains(a.getDescription())) {
					chosen.add(a);
				}
			}
		} else {
			String text = value == null ? "" : value.toString().trim();
			if (text.length() > 0) {
				if (isWritten()) {
					Answer a = DatamodelFactory.eINSTANCE.createAnswer();
					a.setName(text);
					a.setDescription(text);
					chosen.add(a);
				} else {
					for (Answer a : question.getAnswer()) {
						if (text.equals(a.getDescription()) || text.equals(a.getName())) {
							chosen.add(a);
							break;
						}
					}
				}
			}
		}
		question.getSelected().clear();
		question.getSelected().addAll(chosen);
	}
}
