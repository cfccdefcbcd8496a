package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a value chosen from a combo box whose list narrows to the items that hold the text typed.
 */
public class FilteredComboBoxEditor extends ComboBoxEditor {

	public FilteredComboBoxEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		return new FilteredComboBoxFieldEditor(this, widgetSettings);
	}
}
