/*
 * Shows the editor's value as a check box. Each click reports a Boolean through valueEdited, and
 * showValue ticks the box only for Boolean.TRUE. Before the control exists, label text goes to the
 * field's label; after that, it goes onto the button.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A check box; its value is Boolean.
 */
public class CheckBoxFieldEditor extends QMSFieldEditor {

	private String buttonText = "";

	public CheckBoxFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	@Override
	protected Control createControl(Composite parent) {
		final Button button = new Button(parent, SWT.CHECK);
		button.setText(buttonText);
		button.addListener(SWT.Selection, e -> valueEdited(Boolean.valueOf(button.getSelection())));
		return button;
	}

	/** The text beside the check box (the label before it is the editor's). */
	@Override
	public void setLabelText(String labelText) {
		if (getControl() == null) {
			super.setLabelText(labelText);
			// Cleared so that a button made later carries no text, leaving the label as the only
			// caption.
			buttonText = "";
		} else {
			buttonText = labelText;
			((Button) getControl()).setText(labelText);
		}
	}

	public void setBooleanValue(boolean value) {
		propertyEditor.setValue(Boolean.valueOf(value));
	}

	public boolean getBooleanValue() {
		// Any value other than Boolean.TRUE, null included, reads as false.
		return Boolean.TRUE.equals(propertyEditor.getValue());
	}

	@Override
	protected void showValue(Object value) {
		((Button) getControl()).setSelection(Boolean.TRUE.equals(value));
	}

	@Override
	protected void applyEditable(boolean editable) {
		// The box takes clicks only when the field is enabled and editable are both true.
		getControl().setEnabled(isEnabled() && editable);
	}
}
