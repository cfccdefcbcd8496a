/*
 * Editor input with no backing data. Every instance equals every other, so the page treats any two
 * as the same input, and exists() returns false, which keeps HomeScreenEditor's startingUp off.
 */
package com.eldano.hospice.homescreen.ui.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class HomeScreenEditorInput implements IEditorInput {

	
	public HomeScreenEditorInput() {
	
	}
	
	public boolean equals(Object obj) {
		return (obj instanceof HomeScreenEditorInput);
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return "Home";
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return "Home Screen";
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		return null;
	}

}
