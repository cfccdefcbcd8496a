/*
 * Opens the export editor from a workbench window action, for system administrators only. init
 * must run before run, since run reaches the page through the stored window, and one input object
 * built in the constructor is passed to every open request.
 */
package com.eldano.hospice.importexport.ui.actions;

import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.importexport.ui.editors.ExportEditorInput;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.ifmc.qms.exception.ExceptionHandler;

public class ExportEditorAction extends Action implements IWorkbenchWindowActionDelegate{

	private IWorkbenchWindow window;
	private ExportEditorInput input = null;
	
	public ExportEditorAction() {
		input = new ExportEditorInput();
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
               window.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, "com.eldano.hospice.importexport.ui.editors.exportEditor");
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
