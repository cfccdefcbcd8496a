/*
 * Edits a question that takes several answers through a ListFieldEditor, whose value is an array
 * of the checked choices.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a question that takes several answers.
 */
public class ListEditor extends PropertyEditor {

	public ListEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		return new ListFieldEditor(this, widgetSettings);
	}

	/**
	 * Anything but an array becomes an empty choice array, so clear (null) leaves every box
	 * unchecked instead of keeping empty text.
	 */
	@Override
	protected Object toValue(Object value) {
		return value instanceof Object[] ? value : new ChoiceLight[0];
	}
}
