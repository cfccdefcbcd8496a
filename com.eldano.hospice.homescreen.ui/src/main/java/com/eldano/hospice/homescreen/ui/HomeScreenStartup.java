package com.eldano.hospice.homescreen.ui;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.homescreen.ui.actions.HomeScreenEditorAction;
import com.eldano.hospice.homescreen.ui.editors.HomeScreenEditorInput;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the Home screen once the workbench has started after the login. The input exists, which tells
 * the Home editor that the program is starting: it closes again at once when the user chose not to show
 * it, and greets a user who has the 508 features on.
 */
public class HomeScreenStartup implements IStartup {

	public void earlyStartup() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				if (window == null) {
					return;
				}
				try {
					HomeScreenEditorAction.openHomeScreen(new HomeScreenEditorInput() {
						public boolean exists() {
							return true;
						}
					}, window);
				} catch (PartInitException e) {
					ExceptionHandler.handleException(e, false);
				}
			}
		});
	}
}
