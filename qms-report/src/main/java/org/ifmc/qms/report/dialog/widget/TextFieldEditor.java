/*
 * Builds a labelled, bordered text field for one report parameter and gives back its text,
 * untrimmed, as the value. The text limit may be set before or after create.
 */
package org.ifmc.qms.report.dialog.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.dialog.WidgetGridData;

/**
 * A labelled text field of a report dialog.
 */
public class TextFieldEditor implements IEditor {

	private Text textField;

	/**
	 * Text.LIMIT until setTextLimit is called; create applies whatever limit is held at that
	 * point.
	 */
	private int textLimit = Text.LIMIT;

	private boolean required;

	public IEditor create(Composite parent, String label, Boolean isRequired, WidgetGridData labelGridData,
			WidgetGridData editorGridData) {
		required = isRequired;
		Label labelControl = new Label(parent, SWT.NONE);
		labelControl.setText(required ? label + "*" : label);
		labelControl.setBackground(parent.getBackground());
		EditorUtil.setLayoutData(labelControl, labelGridData);
		textField = new Text(parent, SWT.BORDER);
		textField.setTextLimit(textLimit);
		EditorUtil.setLayoutData(textField, editorGridData);
		return this;
	}

	/**
	 * @param textLimit the most characters the field takes; kept for the field that create makes
	 */
	public void setTextLimit(int textLimit) {
		this.textLimit = textLimit;
		// Before create there is no field yet, and create applies the kept limit when it makes
		// one.
		if (textField != null) {
			textField.setTextLimit(textLimit);
		}
	}

	public Text getTextField() {
		return textField;
	}

	public Object getEditorValue(String reportParamName) {
		// The parameter name is ignored because the field holds a single value.
		return textField.getText();
	}
}
