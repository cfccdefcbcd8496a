package org.ifmc.qms.topic.ui.parts;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The workbench page the record editors open on, and the listeners of its parts.
 */
public class LifecycleManager {

	/** The active page of the active workbench window (or of the first window). */
	public IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		return window == null ? null : window.getActivePage();
	}

	public void addPartListener(IPartListener2 listener) {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			page.addPartListener(listener);
		}
	}

	public void removePartListener(IPartListener2 listener) {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			page.removePartListener(listener);
		}
	}
}
