/*
 * The window kept by init supplies the shell for the file dialog, the busy cursor and the result
 * message, so init must run before run. The value that restoreDatabase returns decides which
 * message appears.
 */
package org.ifmc.qms.database.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.database.IDatabase;
import org.ifmc.qms.database.mysql.client.DatabaseBackupUtil;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Restores the database of the current perspective from a backup file that the user picks, starting in the
 * archive folder, and tells whether it worked.
 */
public class RestoreDatabaseAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void run(IAction action) {
		// The database is looked up before the dialog opens and may be null; that case is handled
		// only after a file is chosen.
		IDatabase database = DatabasePlugin.getDefault().getEmbeddedDatabase(PerspectiveUtils.getCurrentPerspectiveId());
		Shell shell = window.getShell();
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText(Messages.getString("RestoreDatabaseAction.dialog.title"));
		dialog.setFilterPath(DatabaseBackupUtil.getArchiveFolder());
		// The first filter shows backup scripts, and the second lets the user pick any file.
		dialog.setFilterExtensions(new String[] { "*.sql", "*.*" });
		String path = dialog.open();
		// open() returns null on cancel: nothing is restored.
		if (path != null) {
			// This is a one-element array so the lambda can store the result. It starts at -1, so
			// when there is no database the error message is shown.
			int[] rc = new int[] { -1 };
			if (database != null) {
				BusyIndicator.showWhile(shell.getDisplay(), () -> rc[0] = database.restoreDatabase(path));
			}
			// Only 0 counts as success; any other value, including the initial -1, shows the error
			// dialog.
			if (rc[0] == 0) {
				MessageDialog.openInformation(shell, Messages.getString("RestoreDatabaseAction.dialog.title"),
						Messages.getString("RestoreDatabaseAction.successful.text"));
			} else {
				MessageDialog.openError(shell, Messages.getString("RestoreDatabaseAction.dialog.title"),
						Messages.getString("RestoreDatabaseAction.unsuccessful.text"));
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}
}
