/*
 * Edits a value through a combo box whose items come from the DefaultComboBoxValueAdapter input
 * that the constructor sets.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a value chosen from a combo box.
 */
public class ComboBoxEditor extends PropertyEditor {

	public ComboBoxEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
		setInput(new DefaultComboBoxValueAdapter());
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		return new ComboBoxFieldEditor(this, widgetSettings);
	}

	@Override
	protected void inputChanged() {
		((ComboBoxFieldEditor) getFieldEditor(null)).refreshItems();
		// The combo takes the new input's items before the base class reacts to the change.
		super.inputChanged();
	}
}
