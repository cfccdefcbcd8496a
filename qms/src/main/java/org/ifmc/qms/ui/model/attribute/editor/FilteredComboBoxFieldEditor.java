package org.ifmc.qms.ui.model.attribute.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A combo box that takes typed text: its list shows the items that hold the text (any case). The
 * value is checked when the field is left (validate strategy 1) or at each change (0).
 */
public class FilteredComboBoxFieldEditor extends ComboBoxFieldEditor {

	private int validateStrategy;

	private boolean required;

	private boolean filtering;

	public FilteredComboBoxFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	public void setValidateStrategy(int validateStrategy) {
		this.validateStrategy = validateStrategy;
	}

	public int getValidateStrategy() {
		return validateStrategy;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	protected Control createControl(Composite parent) {
		final Combo combo = new Combo(parent, SWT.DROP_DOWN);
		combo.setItems(getItems());
		combo.addModifyListener(e -> {
			if (filtering) {
				return;
			}
			if (validateStrategy == 0 || combo.indexOf(combo.getText()) >= 0) {
				valueEdited(combo.getText());
			}
		});
		combo.addListener(SWT.KeyUp, e -> filter(combo));
		combo.addListener(SWT.FocusOut, e -> valueEdited(combo.getText()));
		return combo;
	}

	/** Keeps in the list the items that hold the text typed. */
	private void filter(Combo combo) {
		String text = combo.getText();
		List<String> shown = new ArrayList<String>();
		for (String item : getItems()) {
			if (item.toLowerCase().contains(text.toLowerCase())) {
				shown.add(item);
			}
		}
		Point selection = combo.getSelection();
		filtering = true;
		try {
			combo.setItems(shown.toArray(new String[shown.size()]));
			combo.setText(text);
			combo.setSelection(selection);
		} finally {
			filtering = false;
		}
	}

	public Combo getFilteredComboField() {
		return getComboField();
	}
}
