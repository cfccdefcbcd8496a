/*
 * Editor input for the export screen, with a fixed name and tooltip, and with no image, adapters
 * or persisted state.
 */
package com.eldano.hospice.importexport.ui.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ExportEditorInput implements IEditorInput {

	/**
	 * Any two instances are equal, so opening the export screen again reuses the existing editor.
	 */
	public boolean equals(Object obj) {
		return obj instanceof ExportEditorInput;
	}

	public int hashCode() {
		// Consistent with equals: all instances share one hash code.
		return ExportEditorInput.class.hashCode();
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return "Export";
	}

	public IPersistableElement getPersistable() {
		// A null persistable means the workbench does not save this input when it closes.
		return null;
	}

	public String getToolTipText() {
		return "Export HIS Records";
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
