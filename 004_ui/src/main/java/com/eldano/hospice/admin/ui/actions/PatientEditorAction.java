package com.eldano.hospice.admin.ui.actions;

import com.eldano.app.exception.ExceptionHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.ifmc.qms.admin.editors.AdminEditorInput;

/**
 * Window action delegate that opens the patient administration screen, or brings it to the front
 * when it is open.
 */
public class PatientEditorAction implements IWorkbenchWindowActionDelegate {

	/** PATIENT_EDITOR_ID. */
	private static final String PATIENT_EDITOR_ID = "org.ifmc.cart.admin.ui.editors.patientEditor";

	private IWorkbenchWindow window;

	public void run(IAction action) {
		try {
			window.getActivePage().openEditor(new AdminEditorInput("Patient"), PATIENT_EDITOR_ID);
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
