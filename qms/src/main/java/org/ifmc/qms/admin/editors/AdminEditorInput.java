package org.ifmc.qms.admin.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of an administration screen, known by its name: a screen that is open is brought to
 * the front rather than opened twice.
 */
public class AdminEditorInput implements IEditorInput {

	private final String name;

	public AdminEditorInput(String name) {
		this.name = name;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.getMissingImageDescriptor();
	}

	public String getName() {
		return name;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return name;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AdminEditorInput && ((AdminEditorInput) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
