/*
 * Shows the editor's value as the text of a label that cannot be edited; the label's style comes
 * from the widget settings key "Label.Style".
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A value only shown, not entered.
 */
public class DisplayTextFieldEditor extends QMSFieldEditor {

	public DisplayTextFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	@Override
	protected Control createControl(Composite parent) {
		return new Label(parent, widgetSettings.getStyle("Label.Style"));
	}

	/**
	 * Null shows as empty text; any other value shows as its toString.
	 */
	@Override
	protected void showValue(Object value) {
		((Label) getControl()).setText(value == null ? "" : value.toString());
	}
}
