/*
 * Edits a phone number in a PhoneFieldEditor. The limit of 13 characters is kept until the text
 * control is made, and is applied then.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a telephone number.
 */
public class PhoneEditor extends StringEditor {

	public PhoneEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		PhoneFieldEditor fieldEditor = new PhoneFieldEditor(this, widgetSettings);
		fieldEditor.setMaxLength(13);
		return fieldEditor;
	}
}
