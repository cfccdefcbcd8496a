package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A text field of a date with its time.
 */
public class DateTimeFieldEditor extends StringFieldEditorEx {

	public DateTimeFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}
}
