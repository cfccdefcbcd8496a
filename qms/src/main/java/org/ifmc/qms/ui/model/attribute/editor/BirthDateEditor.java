package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a birth date, which may be whole (MM-dd-yyyy) or partial (a year, or a month and year).
 */
public class BirthDateEditor extends StringEditor {

	public BirthDateEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
		setTextLimit(10);
	}

	/** Text that none of the birth date patterns reads counts as no date (""), as it is saved. */
	@Override
	public Object getValue() {
		Object value = super.getValue();
		if (value instanceof String && new BirthdateUtil().calcBirthDate((String) value).isEmpty()) {
			return "";
		}
		return value;
	}
}
