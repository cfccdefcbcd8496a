package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits a birth date, which may be whole (MM-dd-yyyy) or partial (a year, or a month and year).
 */
public class BirthDateEditor extends StringEditor {

	public BirthDateEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
		setTextLimit(10);
	}
}
