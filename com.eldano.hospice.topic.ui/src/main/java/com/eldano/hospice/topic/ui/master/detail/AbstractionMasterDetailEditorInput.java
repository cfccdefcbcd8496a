package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.hospice.topic.ui.UiPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;

/**
 * Wraps the request object that the editor reads through getData.
 */
public class AbstractionMasterDetailEditorInput implements IEditorInput {
	private Object data;
	public AbstractionMasterDetailEditorInput(Object data){
		this.data = data;
	}
	/**
	 * Every instance equals every other, so findEditor matches any open abstraction editor.
	 */
	public boolean equals(Object other) {
		return (other instanceof AbstractionMasterDetailEditorInput);
	}
	/* (non-Javadoc)
	 * Method declared on IEditorInput
	 */
	public boolean exists() {
		// A false value keeps the input off the workbench's recently-opened list.
		return false;
	}
	/* (non-Javadoc)
	 * Method declared on IEditorInput
	 */
	public ImageDescriptor getImageDescriptor() {
		return null;
	}
	/* (non-Javadoc)
	 * Method declared on IEditorInput
	 */
	public String getName() {
		return "Abstraction Editor";
	}
	/* (non-Javadoc)
	 * Method declared on IEditorInput
	 */
	public IPersistableElement getPersistable() {
		return null;
	}
	/* (non-Javadoc)
	 * Method declared on IEditorInput
	 */
	public String getToolTipText() {
		// The tooltip is the open editor's title, or empty when no editor is found.
		IEditorPart editor = UiPlugin.getDefault().
			getLifecycleManager().getActivePage().findEditor(this);
		return editor != null ? editor.getTitle() : "";
	}
	/* (non-Javadoc)
	 * Method declared on IAdaptable
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}
	public Object getData() {
		return data;
	}

}
