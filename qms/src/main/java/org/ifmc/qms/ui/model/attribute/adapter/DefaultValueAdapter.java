package org.ifmc.qms.ui.model.attribute.adapter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Keeps the value itself; every change is told to the listeners as the property "value".
 */
public class DefaultValueAdapter implements IModelPropertyEditorAdapter {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private Object modelObject;

	private Object value = "";

	public void setModelObject(Object modelObject) {
		this.modelObject = modelObject;
	}

	public Object getModelObject() {
		return modelObject;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		Object old = this.value;
		this.value = value;
		support.firePropertyChange("value", old, value);
	}

	public void addValueChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removeValueChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void load() {
	}

	public void store() {
	}
}
