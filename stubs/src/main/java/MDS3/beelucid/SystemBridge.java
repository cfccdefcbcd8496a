package MDS3.beelucid;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for the record validation tool's bridge to the system (outside code that cannot be had).
 */
public class SystemBridge {

	/**
	 * Shows the message in a message box of the workbench, waiting until it is closed; callable from any
	 * thread. Without a running workbench the message goes to the error output.
	 */
	public static void MsgBox(final String message) {
		Err.Description = message;
		if (!PlatformUI.isWorkbenchRunning()) {
			System.err.println(message);
			return;
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(display.getActiveShell(), "Validation", message);
			}
		});
	}
}
