/*
 * Editor input for the import editor. It equals any other ImportEditorInput, so the workbench
 * matches it to an already open import editor. It reports that it does not exist, has no image or
 * persistence, and uses a fixed name and tooltip.
 */
package com.eldano.hospice.importexport.ui.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ImportEditorInput implements IEditorInput {

	public boolean equals(Object obj) {
		return obj instanceof ImportEditorInput;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return "Import";
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return "Import HIS Records";
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		return null;
	}
}
