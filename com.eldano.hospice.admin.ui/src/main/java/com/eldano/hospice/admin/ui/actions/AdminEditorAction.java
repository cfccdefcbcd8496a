/*
 * Subclasses fix only the screen name and editor id; the workbench calls init with the window
 * before run, and run opens an editor for an AdminEditorInput of that name on the window's active
 * page.
 */
package com.eldano.hospice.admin.ui.actions;

import com.eldano.app.exception.ExceptionHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.ifmc.qms.admin.editors.AdminEditorInput;

/**
 * Window action delegate that opens an administration screen, or brings it to the front when it is open.
 */
public abstract class AdminEditorAction implements IWorkbenchWindowActionDelegate {

	private final String name;

	private final String editorId;

	private IWorkbenchWindow window;

	protected AdminEditorAction(String name, String editorId) {
		this.name = name;
		this.editorId = editorId;
	}

	public void run(IAction action) {
		try {
			// window is set only by init, so calling run before init throws NullPointerException.
			window.getActivePage().openEditor(new AdminEditorInput(name), editorId);
		} catch (PartInitException e) {
			// A screen that fails to open is logged and shown to the user, not thrown out of the
			// action.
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
