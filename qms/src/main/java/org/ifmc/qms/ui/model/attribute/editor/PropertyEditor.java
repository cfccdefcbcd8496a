package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Edits one value, kept by its input (an adapter), through a field editor made on the first
 * getFieldEditor with a composite. Values set in code and values the user enters both go to the
 * input, whose listeners hear of every change.
 */
public abstract class PropertyEditor implements IPropertyEditor {

	protected final IWidgetSettings widgetSettings;

	private IModelPropertyEditorAdapter input = new DefaultValueAdapter();

	private QMSFieldEditor fieldEditor;

	private String labelText = "";

	private boolean required;

	private Question question;

	private boolean showing;

	private boolean readOnly;

	protected PropertyEditor(IWidgetSettings widgetSettings) {
		this.widgetSettings = widgetSettings;
	}

	protected abstract QMSFieldEditor createFieldEditor();

	/** The field editor; made on the first call that gives a composite, null before that. */
	public QMSFieldEditor getFieldEditor(Composite parent) {
		if (fieldEditor == null && parent != null) {
			fieldEditor = createFieldEditor();
			fieldEditor.setLabelText(labelText);
			if (readOnly) {
				fieldEditor.setEditable(false);
			}
		}
		return fieldEditor;
	}

	public IModelPropertyEditorAdapter getInput() {
		return input;
	}

	/** A new input; the field editor shows its value (and its choices). */
	public void setInput(IModelPropertyEditorAdapter input) {
		this.input = input;
		if (fieldEditor != null) {
			inputChanged();
		}
	}

	protected void inputChanged() {
		show(getValue());
	}

	public Object getValue() {
		return input.getValue();
	}

	public void setValue(Object value) {
		input.setValue(toValue(value));
		show(input.getValue());
	}

	/** The value kept for a value set in code; no value is empty text. */
	protected Object toValue(Object value) {
		return value == null ? "" : value;
	}

	/** The empty value, set by clear. */
	public void clear() {
		setValue(null);
	}

	private void show(Object value) {
		if (fieldEditor != null && fieldEditor.getControl() != null && !showing) {
			showing = true;
			try {
				fieldEditor.showValue(value);
			} finally {
				showing = false;
			}
		}
	}

	/** A value the user entered in the field editor (a control that only shows the value again enters nothing). */
	void fieldChanged(Object value) {
		if (!showing && !java.util.Objects.equals(value, input.getValue())) {
			input.setValue(value);
		}
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
		if (fieldEditor != null) {
			fieldEditor.setLabelText(labelText);
			if (readOnly) {
				fieldEditor.setEditable(false);
			}
		}
	}

	public String getLabelText() {
		return labelText;
	}

	/** A read-only editor shows its value but takes no input. */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public void dispose() {
		if (fieldEditor != null) {
			fieldEditor.dispose();
			fieldEditor = null;
		}
	}
}
