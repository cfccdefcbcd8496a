/*
 * Opens the assessment status report dialog from a workbench menu action, titled with the action's
 * label and shown under a busy cursor. The workbench calls init first to supply the window, then
 * run(IAction), which stores the label and calls run(). run() reads both window and title, so both
 * must be set before it runs.
 */
package com.eldano.hospice.report.action;

import com.eldano.hospice.report.dialog.AssessmentDataEntryByStatusDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class AssessmentDataEntryByStatusAction extends Action implements
		IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	private String title;

	public AssessmentDataEntryByStatusAction() {
	}

	public void dispose() {
	}

	public void run() {

		final Shell parent = window.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		BusyIndicator.showWhile(parent.getDisplay(), new Runnable() {

			public void run() {
				// strip the mnemonic marker from the action text
				StringBuilder b = new StringBuilder(title);
				// Only the first '&' is removed, so "&Status Report" becomes "Status Report".
				int ind = b.indexOf("&");
				if (ind >= 0)
					b.deleteCharAt(ind);

				// This local shadows the field, so the dialog gets the cleaned label while the
				// field keeps the raw action text.
				String title = b.toString();
				AssessmentDataEntryByStatusDialog dialog = new AssessmentDataEntryByStatusDialog(
						parent,
						"platform:/plugin/com.eldano.hospice.report/reports/status_report.jasper", title);
				dialog.open();
			}
		});
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		// The label is stored before run() because the busy-indicator runnable reads this field
		// when it builds the dialog.
		title = action.getText();
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
