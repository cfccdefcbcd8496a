/*
 * Shows a column of check boxes, one for each answer of the question, and keeps the property
 * editor's value in step with them. Each time a box is toggled, the whole checked set is sent as a
 * new ChoiceLight[]. A value set in code is shown by matching the value's names against the boxes'
 * texts.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A check box for each answer of the question; the value is the checked answers, each a choice
 * named by the answer's description (ChoiceLight[]).
 */
public class ListFieldEditor extends QMSFieldEditor {

	private final List<Button> buttons = new ArrayList<Button>();

	public ListFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		Question question = getQuestion();
		// With no question there are no boxes, so the value is always empty and setFocus does
		// nothing.
		if (question != null) {
			for (Answer answer : question.getAnswer()) {
				Button button = new Button(comp, SWT.CHECK);
				button.setText(answer.getDescription());
				// Every toggle sends the whole checked set, not only the box that changed.
				button.addListener(SWT.Selection, e -> valueEdited(getChecked()));
				buttons.add(button);
			}
		}
		return comp;
	}

	/**
	 * Rebuilds the choices from the box texts, so each choice's name is its answer's description
	 * and each is marked selected.
	 */
	private ChoiceLight[] getChecked() {
		List<ChoiceLight> checked = new ArrayList<ChoiceLight>();
		for (Button b : buttons) {
			if (b.getSelection()) {
				ChoiceLight choice = new ChoiceLight(b.getText());
				choice.setSelected(true);
				checked.add(choice);
			}
		}
		return checked.toArray(new ChoiceLight[checked.size()]);
	}

	@Override
	protected void showValue(Object value) {
		List<String> checked = new ArrayList<String>();
		if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				// ChoiceLight items match by name and other items by their text. Boxes whose text
				// is not listed are unchecked, and two answers with the same description are
				// checked or unchecked together.
				checked.add(o instanceof ChoiceLight ? ((ChoiceLight) o).getName() : String.valueOf(o));
			}
		}
		for (Button b : buttons) {
			b.setSelection(checked.contains(b.getText()));
		}
	}

	@Override
	public void setFocus() {
		// A field with no boxes takes no focus.
		if (!buttons.isEmpty()) {
			buttons.get(0).setFocus();
		}
	}
}
