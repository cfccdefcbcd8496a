package org.ifmc.qms.ui.model.attribute.adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Keeps the value itself; every value set is told to the listeners as the property "value", also
 * one equal to the value before.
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
		PropertyChangeEvent event = new PropertyChangeEvent(this, "value", old, value);
		for (PropertyChangeListener listener : support.getPropertyChangeListeners()) {
			listener.propertyChange(event);
		}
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
