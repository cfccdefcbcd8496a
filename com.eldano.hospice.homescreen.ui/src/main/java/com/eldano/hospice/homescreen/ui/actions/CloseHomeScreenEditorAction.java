/*
 * Editor action delegate that closes the home screen editor. The workbench hands over the active
 * editor through setActiveEditor, which keeps it, and run later closes that editor on the active
 * page.
 */
package com.eldano.hospice.homescreen.ui.actions;

import com.eldano.hospice.homescreen.ui.editors.HomeScreenEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class CloseHomeScreenEditorAction implements IEditorActionDelegate {

	private HomeScreenEditor homeScreenEditor;
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// A null target keeps the previously stored editor. A non-null target must be a
		// HomeScreenEditor, or the cast throws.
		if(targetEditor != null) {
			homeScreenEditor = (HomeScreenEditor) targetEditor;
		}	
	}

	public void run(IAction action) {
		// The true flag asks the page to save first. HomeScreenEditor.isDirty always returns
		// false, so no save prompt follows.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(homeScreenEditor, true);
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

}
