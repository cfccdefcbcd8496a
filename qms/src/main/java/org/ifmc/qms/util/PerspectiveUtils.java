package org.ifmc.qms.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.session.SessionManager;

public class PerspectiveUtils {

	private static volatile String lastPerspectiveId;

	/**
	 * The perspective of the active window. Outside the UI thread, or before a window is open, the last one
	 * seen, else the perspective of the first registered session factory.
	 */
	public static String getCurrentPerspectiveId() {
		if (PlatformUI.isWorkbenchRunning() && Display.getCurrent() != null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			}
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			IPerspectiveDescriptor perspective = page == null ? null : page.getPerspective();
			if (perspective != null) {
				lastPerspectiveId = perspective.getId();
			}
		}
		if (lastPerspectiveId == null) {
			lastPerspectiveId = SessionManager.defaultPerspective();
		}
		return lastPerspectiveId;
	}
}
