package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A social security number field; the number is kept as its digits.
 */
public class SSNFieldEditor extends StringFieldEditor {

	/** What an empty number field gives. */
	public static String DEFAULT_VALUE = "   -  -    ";

	public SSNFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	/** The digits entered, or DEFAULT_VALUE when there are none. */
	public String formatStringValue() {
		String digits = super.getStringValue().replaceAll("[^0-9]", "");
		return digits.isEmpty() ? DEFAULT_VALUE : digits;
	}

	@Override
	public String getStringValue() {
		return formatStringValue();
	}
}
