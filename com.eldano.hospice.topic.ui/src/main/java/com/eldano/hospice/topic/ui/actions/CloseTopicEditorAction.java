/*
 * Closes the cached editor on the active workbench page and prompts the user to save it if it has
 * unsaved changes.
 */
package com.eldano.hospice.topic.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class CloseTopicEditorAction implements IEditorActionDelegate {
	private IEditorPart targetEditor;
	
	public CloseTopicEditorAction() {
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Null is ignored, so the action keeps targeting the last editor it was given.
		if ( targetEditor != null ) {
			this.targetEditor = targetEditor;
		}
	}

	public void run(IAction action) {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().
				getActivePage().closeEditor( targetEditor, true );
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
