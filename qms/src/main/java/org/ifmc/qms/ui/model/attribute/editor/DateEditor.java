package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a date, kept as its text (MM-dd-yyyy).
 */
public class DateEditor extends PropertyEditor {

	public DateEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		return new DateFieldEditor(this, widgetSettings);
	}
}
