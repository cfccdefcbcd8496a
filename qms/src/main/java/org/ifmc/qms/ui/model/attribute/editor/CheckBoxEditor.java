/*
 * Edits with a check-box field editor; the input starts at false, so an unloaded box shows as
 * clear.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a yes/no value with a check box.
 */
public class CheckBoxEditor extends PropertyEditor {

	public CheckBoxEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
		getInput().setValue(Boolean.FALSE);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		return new CheckBoxFieldEditor(this, widgetSettings);
	}

	@Override
	protected Object toValue(Object value) {
		// Only Boolean.TRUE or the exact string "true" give true; "TRUE", null and any other value
		// give false.
		return Boolean.valueOf(Boolean.TRUE.equals(value) || "true".equals(value));
	}
}
