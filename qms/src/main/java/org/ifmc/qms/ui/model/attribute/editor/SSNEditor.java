/*
 * Edits a social security number in an SSNFieldEditor. The limit of 11 characters is kept until
 * the text control is made, and is applied then.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a social security number.
 */
public class SSNEditor extends StringEditor {

	public SSNEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		SSNFieldEditor fieldEditor = new SSNFieldEditor(this, widgetSettings);
		fieldEditor.setMaxLength(11);
		return fieldEditor;
	}
}
