package org.ifmc.qms.ui.util;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The rows of a table viewer: subclasses give the rows of the viewer's input.
 */
public abstract class TableViewerModel implements IStructuredContentProvider {

	public void dispose() {
		// nothing kept
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// the rows are read from the input when asked
	}
}
