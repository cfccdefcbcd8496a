package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits text in a one-line field; the value has its leading and trailing spaces cut off unless
 * trimming is switched off.
 */
public class StringEditor extends PropertyEditor {

	private boolean enableTrim = true;

	private int textLimit = -1;

	public StringEditor(IWidgetSettings widgetSettings) {
		super(widgetSettings);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		QMSFieldEditor fieldEditor = new StringFieldEditor(this, widgetSettings);
		if (textLimit >= 0) {
			fieldEditor.setMaxLength(textLimit);
		}
		return fieldEditor;
	}

	public void setEnableTrim(boolean enableTrim) {
		this.enableTrim = enableTrim;
	}

	public void setTextLimit(int textLimit) {
		this.textLimit = textLimit;
		if (getFieldEditor(null) != null) {
			getFieldEditor(null).setMaxLength(textLimit);
		}
	}

	@Override
	public Object getValue() {
		Object value = super.getValue();
		if (enableTrim && value instanceof String) {
			return ((String) value).trim();
		}
		return value;
	}
}
