package org.ifmc.qms.ui.model.attribute.editor;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A combo box whose items its editor's input gives; the value is the text of the chosen item.
 */
public class ComboBoxFieldEditor extends QMSFieldEditor {

	private boolean dropDown;

	private AccessibleListener accessibleListener;

	public ComboBoxFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	/** A drop-down list that takes no typed text (set before the control is made). */
	public void setDropDown(boolean dropDown) {
		this.dropDown = dropDown;
	}

	public void setAccessibleListener(AccessibleListener accessibleListener) {
		this.accessibleListener = accessibleListener;
		if (getControl() != null) {
			getControl().getAccessible().addAccessibleListener(accessibleListener);
		}
	}

	@Override
	protected Control createControl(Composite parent) {
		final Combo combo = new Combo(parent, dropDown ? SWT.DROP_DOWN | SWT.READ_ONLY : SWT.DROP_DOWN);
		combo.setItems(getItems());
		combo.setVisibleItemCount(Math.max(5, Math.min(20, combo.getItemCount())));
		combo.addModifyListener(e -> valueEdited(combo.getText()));
		if (accessibleListener != null) {
			combo.getAccessible().addAccessibleListener(accessibleListener);
		}
		return combo;
	}

	public Combo getComboField() {
		return (Combo) getControl();
	}

	/** The items the editor's input gives now. */
	public String[] getItems() {
		if (propertyEditor.getInput() instanceof DefaultComboBoxValueAdapter) {
			return ((DefaultComboBoxValueAdapter) propertyEditor.getInput()).getItems();
		}
		return new String[0];
	}

	/** Takes the items of a new input. */
	void refreshItems() {
		Combo combo = getComboField();
		if (combo != null && !combo.isDisposed() && !Arrays.equals(combo.getItems(), getItems())) {
			combo.setItems(getItems());
		}
	}

	@Override
	protected void showValue(Object value) {
		Combo combo = getComboField();
		String s = value == null ? "" : value.toString();
		int index = combo.indexOf(s);
		if (index >= 0) {
			if (combo.getSelectionIndex() != index) {
				combo.select(index);
			}
		} else if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
			combo.deselectAll();
		} else {
			combo.setText(s);
		}
	}
}
