/*
 * Lets an administrator choose the folder where database backups are archived, and saves that
 * choice as a user property. run opens a directory dialog that starts at the folder
 * CartDatabaseBackupUtil.getArchiveFolderLocation currently resolves. It stores the chosen path
 * under the key that method reads first, so later lookups return the new folder. The other
 * delegate callbacks do nothing.
 */
package com.eldano.hospice.database.mysql.client.actions;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.database.mysql.client.utils.CartDatabaseBackupUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.util.PropertiesUtil;

public class ChangeArchiveFileLocationAction implements IWorkbenchWindowActionDelegate {

	/**
	 * Same key text as CartDatabaseBackupUtil.USER_DEFINED_ARCHIVE_LOCATION; only
	 * createBackupLocation uses this copy.
	 */
	private static String USER_DEFINED_ARCHIVE_LOCATION = "USER_DEFINED_ARCHIVE_LOCATION";
	
	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	@Override
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * @see IActionDelegate#run
	 */
	@Override
	public void run(IAction action) {
		
		// Non-admin users get no dialog, so the action does nothing for them.
		if(AdminUtil.isAdmin()) {
		
			Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			try {
				DirectoryDialog dlg = new DirectoryDialog(shell);
	            // Resolving the start folder may create the default backup directory, and it
	            // throws RuntimeException if it cannot; the catch below handles that.
	            dlg.setFilterPath(CartDatabaseBackupUtil.getArchiveFolderLocation());
	            dlg.setMessage("Please select a directory and click OK");
	            dlg.setText("Change Backup File Location");
	            String dir = dlg.open();
	            // open returns null when the dialog is cancelled, which leaves the stored location
	            // unchanged.
	            if (dir != null) {
	                PropertiesUtil.setProperty(CartDatabaseBackupUtil.USER_DEFINED_ARCHIVE_LOCATION, dir);
	            }
			}
			catch(Exception e) {
				ExceptionHandler.handleException(e, false);
			}
			finally
			{
				// reset the cursor
				shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));				
			}
		}
	}

	/**
	 * Removes any user-chosen location, then returns the absolute path of the backup folder inside
	 * the database project, creating that folder if needed.
	 */
	private static String createBackupLocation() {
		File archiveDirectory = null;
		PropertiesUtil.removeProperty(USER_DEFINED_ARCHIVE_LOCATION);
		
		// use the default archive location inside the database project.
		File databaseDirectory = new File(DatabasePlugin.getDatabaseProject().getLocation().toString());
		
		// now create the default path for the backup directory.
		archiveDirectory = new File(databaseDirectory.getAbsolutePath() + File.separator + "backup");
		// mkdir creates only the last level, so it fails if the project folder itself is missing.
		if(archiveDirectory.exists() == false) {
			boolean createdAgain = archiveDirectory.mkdir();
			if (createdAgain == false) {
				// An empty string signals that the folder could not be created.
				return "";
			}	
		}
		// set the default archive location
		return archiveDirectory.getAbsolutePath();
	}
	
	/**
	 * @see IActionDelegate#selectionChanged
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	@Override
	public void dispose() {
	}

}
