/*
 * A one-line text field that sends its whole text on each edit and shows the value's text.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A one-line text field.
 */
public class StringFieldEditor extends QMSFieldEditor {

	public StringFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	@Override
	protected Control createControl(Composite parent) {
		// When the settings give SWT.NONE for "Text.Style", the field gets SWT.BORDER |
		// SWT.SINGLE.
		final Text text = new Text(parent, textStyle(widgetSettings));
		text.addModifyListener(e -> valueEdited(text.getText()));
		return text;
	}

	public Text getTextControl() {
		return (Text) getControl();
	}

	@Override
	protected void showValue(Object value) {
		String s = value == null ? "" : value.toString();
		// The text is set only when it differs, because setText fires the modify listener.
		if (!s.equals(getTextControl().getText())) {
			getTextControl().setText(s);
		}
	}

	@Override
	protected void applyMaxLength(int maxLength) {
		getTextControl().setTextLimit(maxLength);
	}

	@Override
	protected void applyEditable(boolean editable) {
		// A text field can be read-only, so it stays enabled and only stops taking edits, unlike
		// the base class, which disables the control.
		getTextControl().setEditable(editable);
	}
}
