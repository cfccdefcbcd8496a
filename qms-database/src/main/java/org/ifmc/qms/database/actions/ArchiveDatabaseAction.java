/*
 * A workbench window action whose only work is in run; the other callbacks are empty.
 */
package org.ifmc.qms.database.actions;

import java.util.Optional;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Backs up the database of the current perspective; the database shows the progress and the result.
 */
public class ArchiveDatabaseAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		// getEmbeddedDatabase returns null when no database is registered for the current
		// perspective, and the Optional then makes the action do nothing.
		Optional.ofNullable(DatabasePlugin.getDefault().getEmbeddedDatabase(PerspectiveUtils.getCurrentPerspectiveId()))
				.ifPresent(db -> db.archiveDatabase());
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}
}
