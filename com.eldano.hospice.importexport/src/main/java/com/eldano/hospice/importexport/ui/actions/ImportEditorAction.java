/*
 * Opens the import editor from a workbench window action, for system administrators only. init
 * must run before run, since run reaches the page through the stored window, and one input object
 * built in the constructor is passed to every open request.
 */
package com.eldano.hospice.importexport.ui.actions;

import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.importexport.ui.editors.ImportEditorInput;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.ifmc.qms.exception.ExceptionHandler;

public class ImportEditorAction extends Action implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;
	private ImportEditorInput input = null;
	
	public ImportEditorAction() {
		input = new ImportEditorInput();
	}

	public void dispose() {
		
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
	
	public void run(IAction action){
		try{
            // A user who is not a system admin gets no editor and no message.
            if (AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser())) {
               window.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, "com.eldano.hospice.importexport.ui.editors.importEditor");
            }
		} catch(PartInitException e) {
			// A failure to open the editor goes to the shared exception handler instead of
			// escaping the action.
			ExceptionHandler.handleException(e, false);
		}
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	

}
