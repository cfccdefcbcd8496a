package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A telephone number field; the number is kept as its digits.
 */
public class PhoneFieldEditor extends StringFieldEditor {

	/** What an empty phone field gives. */
	public static String DEFAULT_VALUE = "(   )   -    ";

	public PhoneFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	/** The digits entered, or DEFAULT_VALUE when there are none. */
	public String formatStringValue() {
		String digits = getStringValue().replaceAll("[^0-9]", "");
		return digits.isEmpty() ? DEFAULT_VALUE : digits;
	}
}
