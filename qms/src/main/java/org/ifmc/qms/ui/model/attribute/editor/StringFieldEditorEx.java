package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A text field of a record's question.
 */
public class StringFieldEditorEx extends StringFieldEditor {

	public StringFieldEditorEx(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}
}
