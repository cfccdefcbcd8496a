package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * The controls of a property editor on screen: a label and the control that takes the input. The
 * controls are made the first time they are asked for, in the composite given then; each change
 * the user makes goes to the property editor.
 */
public abstract class QMSFieldEditor implements IFieldEditor {

	protected final PropertyEditor propertyEditor;

	protected final IWidgetSettings widgetSettings;

	private Label label;

	private Control control;

	private String labelText = "";

	private int maxLength = -1;

	private boolean enabled = true;

	private boolean editable = true;

	private String accessibleDescription;

	private Question question;

	private boolean enable508;

	private int validateStrategy;

	private boolean showing;

	protected QMSFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		this.propertyEditor = propertyEditor;
		this.widgetSettings = widgetSettings;
	}

	/** The label and the input control, made in the parent on the first call. */
	public Control[] getControls(Composite parent) {
		if (control == null && parent != null) {
			label = new Label(parent, widgetSettings.getStyle("Label.Style"));
			widgetSettings.setupControl(label);
			label.setText(labelText == null ? "" : labelText);
			control = createControl(parent);
			widgetSettings.setupControl(control);
			if (maxLength >= 0) {
				applyMaxLength(maxLength);
			}
			control.setEnabled(enabled);
			applyEditable(editable);
			showing = true;
			try {
				showValue(propertyEditor.getValue());
			} finally {
				showing = false;
			}
			control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
				@Override
				public void getDescription(AccessibleEvent e) {
					if (accessibleDescription != null) {
						e.result = accessibleDescription;
					}
				}
			});
		}
		return new Control[] { label, control };
	}

	/** Makes the input control. */
	protected abstract Control createControl(Composite parent);

	/** Shows the value in the input control. */
	protected abstract void showValue(Object value);

	/** Called by the input control when the user changed the value. */
	protected void valueEdited(Object value) {
		if (showing) {
			return;
		}
		propertyEditor.fieldChanged(value);
	}

	public Control getControl() {
		return control;
	}

	/** The control that has the keyboard focus while the value is typed. */
	public Control getFocusControl() {
		return control;
	}

	public Label getLabel() {
		return label;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
		if (label != null && !label.isDisposed()) {
			label.setText(labelText == null ? "" : labelText);
		}
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (control != null) {
			applyMaxLength(maxLength);
		}
	}

	protected void applyMaxLength(int maxLength) {
	}

	public void setAccessibleDescription(String accessibleDescription) {
		this.accessibleDescription = accessibleDescription;
	}

	public Accessible getAccessible() {
		return control.getAccessible();
	}

	public Question getQuestion() {
		return question != null ? question : propertyEditor.getQuestion();
	}

	/** The question the field answers, when it is not the property editor's. */
	public void setQuestion(Question question) {
		this.question = question;
	}

	/** Whether the field describes itself to screen readers (section 508). */
	public void setEnable508(boolean enable508) {
		this.enable508 = enable508;
	}

	/** When the value is checked: 0 as it is typed, 1 when the field loses the focus. */
	public void setValidateStrategy(int validateStrategy) {
		this.validateStrategy = validateStrategy;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Enables or disables the field made in this parent. */
	public void setEnabled(boolean enabled, Composite parent) {
		setEnabled(enabled);
	}

	/** Empties the value. */
	public void clearOutContents() {
		propertyEditor.setValue(null);
		if (control != null && !control.isDisposed()) {
			showValue(null);
		}
	}

	/** Marks the field as the one in error: it gets the focus. */
	public void onError() {
		setFocus();
	}

	/** The composite that holds the field's label. */
	public Composite getLabelComposite() {
		return label == null ? null : label.getParent();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (control != null && !control.isDisposed()) {
			control.setEnabled(enabled);
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (control != null && !control.isDisposed()) {
			applyEditable(editable);
		}
	}

	/** Controls that cannot be read-only are disabled instead. */
	protected void applyEditable(boolean editable) {
		control.setEnabled(enabled && editable);
	}

	public void setFocus() {
		if (control != null && !control.isDisposed()) {
			control.setFocus();
		}
	}

	/** The value as text. */
	public String getStringValue() {
		Object value = propertyEditor.getValue();
		return value == null ? "" : value.toString();
	}

	public void setStringValue(String value) {
		propertyEditor.setValue(value);
	}

	public void dispose() {
		if (label != null && !label.isDisposed()) {
			label.dispose();
		}
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
	}

	static int textStyle(IWidgetSettings widgetSettings) {
		int style = widgetSettings.getStyle("Text.Style");
		return style == SWT.NONE ? SWT.BORDER | SWT.SINGLE : style;
	}
}
