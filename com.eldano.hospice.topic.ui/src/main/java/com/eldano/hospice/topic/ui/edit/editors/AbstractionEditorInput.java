/*
 * Stateless editor input for a record search that is never persisted, reports that it does not
 * exist, and supplies no image or adapters.
 */
package com.eldano.hospice.topic.ui.edit.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class AbstractionEditorInput implements IEditorInput {
	public AbstractionEditorInput() {
	}

	/**
	 * Any two instances are equal, and hashCode hashes the class, so equal inputs always share one
	 * hash code.
	 */
	public boolean equals(Object obj) {
		return obj instanceof AbstractionEditorInput;
	}

	public int hashCode() {
		return AbstractionEditorInput.class.hashCode();
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return "HIS Record Search";
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return "HIS Record Search";
	}

	public Object getAdapter(Class adapter) {
		return null;
	}
}
