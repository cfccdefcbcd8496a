/*
 * Relays a selection change from one registered provider to every other registered provider by
 * listening to each of them. A flag stops the setSelection calls it makes from coming back through
 * this same listener and being relayed again.
 */
package org.ifmc.qms.topic.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * A selection made in one of its viewers is set in each of the others.
 */
public class SelectionSynchronizer implements ISelectionChangedListener {

	private final List<ISelectionProvider> viewers = new ArrayList<ISelectionProvider>();

	/**
	 * True while a change is being relayed, so any selection events the other viewers fire in
	 * response return at once.
	 */
	private boolean synchronizing;

	public void addViewer(ISelectionProvider viewer) {
		// The contains check keeps a viewer from getting this listener twice, which would relay
		// each of its changes twice.
		if (!viewers.contains(viewer)) {
			viewers.add(viewer);
			viewer.addSelectionChangedListener(this);
		}
	}

	public void removeViewer(ISelectionProvider viewer) {
		if (viewer != null && viewers.remove(viewer)) {
			viewer.removeSelectionChangedListener(this);
		}
	}

	public void selectionChanged(SelectionChangedEvent event) {
		if (synchronizing) {
			return;
		}
		synchronizing = true;
		try {
			// Loops over a copy, so a viewer added or removed during a setSelection call does not
			// disturb the loop.
			for (ISelectionProvider viewer : new ArrayList<ISelectionProvider>(viewers)) {
				if (viewer != event.getSelectionProvider()) {
					viewer.setSelection(event.getSelection());
				}
			}
		} finally {
			synchronizing = false;
		}
	}
}
