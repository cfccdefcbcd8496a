/*
 * Base for managers that broadcast bound property events to registered listeners, with the event
 * support created lazily on first use and dropped on dispose.
 */
package com.eldano.hospice.admin.impl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.emf.edit.provider.Disposable;

public abstract class AbstractAdminManager extends Disposable {
    private static final long serialVersionUID = 5361883922927596934L;

    private PropertyChangeSupport pcs;

    /**
     * PropertyChangeSupport suppresses the event when the old key and the object are equal and
     * non-null.
     */
    public void firePropertyChange(final String propertyName, final String oldKey, final Object obj) {
        getPropertyChangeSupport().firePropertyChange(propertyName, oldKey, obj);
    }

    public void addListener(final PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    public void removeListener(final PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    protected PropertyChangeSupport getPropertyChangeSupport() {
        if (this.pcs == null) {
            this.pcs = new PropertyChangeSupport(this);
        }

        return this.pcs;
    }

    /**
     * Forgets all listeners, so a later add or fire builds a new, empty support object.
     */
    public void dispose() {
        this.pcs = null;
    }
}
