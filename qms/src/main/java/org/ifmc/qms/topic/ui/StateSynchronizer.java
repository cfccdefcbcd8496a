package org.ifmc.qms.topic.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells each of its viewers, except the one it came from, of a change of the record's state.
 */
public class StateSynchronizer implements PropertyChangeListener {

	private final List<PropertyChangeListener> viewers = new ArrayList<PropertyChangeListener>();

	public void addViewer(PropertyChangeListener viewer) {
		if (!viewers.contains(viewer)) {
			viewers.add(viewer);
		}
	}

	public void removeViewer(PropertyChangeListener viewer) {
		viewers.remove(viewer);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		for (PropertyChangeListener viewer : new ArrayList<PropertyChangeListener>(viewers)) {
			if (viewer != evt.getSource()) {
				viewer.propertyChange(evt);
			}
		}
	}
}
