/*
 * Opens the event tracking report dialog from a workbench menu action, but only when the logged-in
 * user is a system administrator. The workbench supplies the window through init, and run(IAction)
 * stores the action's label before calling run(). run() checks the user's role, then builds and
 * opens the dialog under a busy cursor, using the label without its mnemonic marker as the title.
 */
package com.eldano.hospice.report.action;

import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.report.dialog.EventTrackingDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class EventTrackingAction extends Action implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	private String title;

	public EventTrackingAction()
	{
	}

	public void dispose() {
	}
	
	public void run() {
		
		// Other users get no dialog and no message, because run() just returns.
		if(AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser())){
			final Shell parent = window.getWorkbench()
			.getActiveWorkbenchWindow().getShell();
			BusyIndicator.showWhile(parent.getDisplay(), new Runnable(){

				public void run() {
					// strip the mnemonic marker from the action text
					StringBuilder b = new StringBuilder(title);
					// Only the first '&' is removed, so "&Event Tracking" becomes "Event
					// Tracking".
					int ind = b.indexOf("&");
					if(ind >= 0)
						b.deleteCharAt(ind);
					
					// This local shadows the field, so the field keeps the raw label for later
					// runs.
					String title = b.toString();
					EventTrackingDialog dialog = new EventTrackingDialog(
							parent,
							"platform:/plugin/com.eldano.hospice.report/reports/event_tracking.jasper", title);
					dialog.open();
				}});
		}
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		// The label must be set before run(), because the runnable reads title when it builds the
		// dialog.
		title = action.getText();
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
