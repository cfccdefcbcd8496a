package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;

/**
 * Edits one value: a field editor on screen over the adapter that holds the value.
 */
public interface IPropertyEditor {

	Object getValue();

	void setValue(Object value);

	QMSFieldEditor getFieldEditor(Composite parent);

	/** The adapter that holds the value. */
	IModelPropertyEditorAdapter getInput();

	void dispose();
}
