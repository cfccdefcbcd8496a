package org.ifmc.qms.report.dialog.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.dialog.WidgetGridData;

/**
 * A labelled date field of a report dialog. The date is entered, and given as the parameter value,
 * as MM-dd-yyyy text.
 */
public class ReportDateEditor implements IEditor {

	private Label label;

	private Text dateField;

	public IEditor create(Composite parent, String labelText, Boolean isRequired, WidgetGridData labelGridData,
			WidgetGridData editorGridData) {
		label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		label.setBackground(parent.getBackground());
		EditorUtil.setLayoutData(label, labelGridData);
		dateField = new Text(parent, SWT.BORDER);
		dateField.setTextLimit(10);
		dateField.setMessage("MM-DD-YYYY");
		GridData data = new GridData();
		data.widthHint = 100;
		dateField.setLayoutData(data);
		EditorUtil.setLayoutData(dateField, editorGridData);
		setRequired(isRequired);
		return this;
	}

	/**
	 * @param required whether the date must be entered: the label of a required date ends with "*"
	 */
	public void setRequired(boolean required) {
		String text = label.getText();
		if (text.endsWith("*")) {
			text = text.substring(0, text.length() - 1);
		}
		label.setText(required ? text + "*" : text);
	}

	/**
	 * @return the date as entered (MM-dd-yyyy), "" when none is
	 */
	public Object getEditorValue(String reportParamName) {
		return dateField.getText().trim();
	}
}
