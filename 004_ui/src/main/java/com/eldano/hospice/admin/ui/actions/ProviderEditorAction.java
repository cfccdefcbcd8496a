package com.eldano.hospice.admin.ui.actions;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.ui.editors.ProviderEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.ifmc.qms.admin.editors.AdminEditorInput;

/**
 * Window action delegate that opens the facility administration screen, or brings it to the front
 * when it is open.
 */
public class ProviderEditorAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	public void run(IAction action) {
		try {
			window.getActivePage().openEditor(new AdminEditorInput("Facility"), ProviderEditor.PROVIDER_EDITOR_ID);
		} catch (PartInitException e) {
			ExceptionHandler.handleException(e, true);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
