/*
 * Closes the export editor from an editor action. The workbench hands the active editor to
 * setActiveEditor, which keeps it, and run later asks the active page to close that stored editor,
 * saving first if it reports itself dirty.
 */
package com.eldano.hospice.importexport.ui.actions;

import com.eldano.hospice.importexport.ui.editors.ExportEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class CloseExportEditorAction implements IEditorActionDelegate {

	private ExportEditor editor;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor != null) {
			// The cast assumes this delegate is only contributed to ExportEditor parts; a null
			// target leaves the previously stored editor in place.
			editor = (ExportEditor) targetEditor;
		}

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// close editor
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, true);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

}
