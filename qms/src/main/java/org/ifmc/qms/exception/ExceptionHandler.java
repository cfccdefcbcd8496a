/*
 * Logs a throwable under a source id and, if asked, shows its message in an error dialog on the
 * workbench display. The two-argument form uses "org.ifmc.qms" as source.
 */
package org.ifmc.qms.exception;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.util.LogUtils;

/**
 * Logs an error and, when asked, shows it to the user. It never rethrows.
 */
public class ExceptionHandler {

	public static void handleException(Throwable t, boolean showDialog) {
		handleException(t, "org.ifmc.qms", showDialog);
	}

	public static void handleException(Throwable t, String source, boolean showDialog) {
		// A throwable without a message is shown by its class name.
		String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
		LogUtils.log(message, source, t);
		if (showDialog && PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// syncExec runs the dialog on the UI thread from any caller and waits until the user
			// closes it.
			display.syncExec(() -> MessageDialog.openError(display.getActiveShell(), "Error", message));
		}
	}

}
