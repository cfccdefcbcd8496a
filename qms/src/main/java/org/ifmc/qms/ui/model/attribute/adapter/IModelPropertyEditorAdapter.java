package org.ifmc.qms.ui.model.attribute.adapter;

import java.beans.PropertyChangeListener;

/**
 * Holds the value a property editor edits, for the object it belongs to, and tells listeners when
 * the value changes.
 */
public interface IModelPropertyEditorAdapter {

	void setModelObject(Object modelObject);

	Object getModelObject();

	Object getValue();

	void setValue(Object value);

	void addValueChangeListener(PropertyChangeListener listener);

	void removeValueChangeListener(PropertyChangeListener listener);

	/** Reads the value from the model object. */
	void load();

	/** Writes the value to the model object. */
	void store();
}
