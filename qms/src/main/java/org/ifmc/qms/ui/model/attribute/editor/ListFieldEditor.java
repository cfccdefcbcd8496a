package org.ifmc.qms.ui.model.attribute.editor;

import java.util.ArrayList;
import java.util.Arrays;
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
 * A check box for each answer of the question; the value is the descriptions of the checked
 * answers (String[]).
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
		if (question != null) {
			for (Answer answer : question.getAnswer()) {
				Button button = new Button(comp, SWT.CHECK);
				button.setText(answer.getDescription());
				button.addListener(SWT.Selection, e -> valueEdited(getChecked()));
				buttons.add(button);
			}
		}
		return comp;
	}

	private String[] getChecked() {
		List<String> checked = new ArrayList<String>();
		for (Button b : buttons) {
			if (b.getSelection()) {
				checked.add(b.getText());
			}
		}
		return checked.toArray(new String[checked.size()]);
	}

	@Override
	protected void showValue(Object value) {
		List<?> checked = value instanceof Object[] ? Arrays.asList((Object[]) value) : new ArrayList<Object>();
		for (Button b : buttons) {
			b.setSelection(checked.contains(b.getText()));
		}
	}

	@Override
	public void setFocus() {
		if (!buttons.isEmpty()) {
			buttons.get(0).setFocus();
		}
	}
}
