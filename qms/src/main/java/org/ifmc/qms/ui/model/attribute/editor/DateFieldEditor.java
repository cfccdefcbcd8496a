package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Text;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A date field, typed as month-day-year (MM-dd-yyyy).
 */
public class DateFieldEditor extends StringFieldEditor {

	public static final String PATTERN = "MM-dd-yyyy";

	public DateFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
		setMaxLength(PATTERN.length());
	}

	/** The date typed, or null when the field holds no valid date. */
	public Date getDate() {
		String s = getStringValue().trim();
		if (s.length() != PATTERN.length()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(PATTERN);
		format.setLenient(false);
		try {
			return format.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The text the date is typed in. */
	public Text getTextField() {
		return getTextControl();
	}
}
