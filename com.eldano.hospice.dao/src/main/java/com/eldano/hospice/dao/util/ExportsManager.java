/*
 * Keeps one lazily built instance that relays export notifications to PropertyChangeListeners.
 * reset drops that instance, so the next getInstance returns a new manager with no listeners,
 * while references taken earlier keep the old one.
 */
package com.eldano.hospice.dao.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ExportsManager {
	
    private static ExportsManager exportsManager=null;
	private PropertyChangeSupport pcs;
	
	private ExportsManager(){}

	/**
	 * Return an instance of this manager
	 */
    public static ExportsManager getInstance() {
		if (exportsManager == null) {
			exportsManager = new ExportsManager();
		}

		return exportsManager;
	}
    
    /**
     * Reset the manager
     */
    public static void reset() {
    	exportsManager = null;
    }

    public void addListener(PropertyChangeListener listener){
    	getPropertyChangeSupport().addPropertyChangeListener(listener);
    }
    public void removeListener(PropertyChangeListener listener){
    	getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    public void firePropertyChange(Object obj){
    	// The property name and old value are null, so every call reaches the listeners added with
    	// addListener, whatever obj is.
    	getPropertyChangeSupport().firePropertyChange(null,null,obj);
    }

    private PropertyChangeSupport getPropertyChangeSupport(){
    	if(pcs==null){
    		pcs=new PropertyChangeSupport(this);
    	}
    	return pcs;
    }

}
