package org.ifmc.qms.topic.ui.parts;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

/**
 * The workbench page the record editors open on, and the listeners of its parts. A part brought to top is
 * told once the workbench is done: when an editor closes, this workbench brings the next part to top before
 * the closed editor has left the page.
 */
public class LifecycleManager {

	private final Map<IPartListener2, IPartListener2> listeners = new HashMap<IPartListener2, IPartListener2>();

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
			IPartListener2 forward = new Forward(listener);
			listeners.put(listener, forward);
			page.addPartListener(forward);
		}
	}

	public void removePartListener(IPartListener2 listener) {
		IWorkbenchPage page = getActivePage();
		IPartListener2 forward = listeners.remove(listener);
		if (page != null && forward != null) {
			page.removePartListener(forward);
		}
	}

	/**
	 * Shows an action set that hideActionSet hid. This workbench keeps a hidden set among the perspective's
	 * always-off sets, which showActionSet leaves hidden, so the set is turned on in the perspective first.
	 */
	public void showActionSet(String actionSetId) {
		IWorkbenchPage page = getActivePage();
		IActionSetDescriptor set = WorkbenchPlugin.getDefault().getActionSetRegistry().findActionSet(actionSetId);
		if (page instanceof WorkbenchPage && set != null) {
			try {
				Method active = WorkbenchPage.class.getDeclaredMethod("getActivePerspective");
				active.setAccessible(true);
				Perspective perspective = (Perspective) active.invoke(page);
				if (perspective != null && perspective.getAlwaysOffActionSets().contains(set)) {
					perspective.turnOnActionSets(new IActionSetDescriptor[] { set });
				}
			} catch (ReflectiveOperationException e) {
				// the set stays as the workbench keeps it
			}
		}
		if (page != null) {
			page.showActionSet(actionSetId);
		}
	}

	/** Tells a listener of the page's parts; of a part brought to top, later. */
	private class Forward implements IPartListener2 {

		private final IPartListener2 listener;

		Forward(IPartListener2 listener) {
			this.listener = listener;
		}

		public void partBroughtToTop(final IWorkbenchPartReference partRef) {
			Display.getCurrent().asyncExec(new Runnable() {
				public void run() {
					if (listeners.containsKey(listener)) {
						listener.partBroughtToTop(partRef);
					}
				}
			});
		}

		public void partActivated(IWorkbenchPartReference partRef) {
			listener.partActivated(partRef);
		}

		public void partClosed(IWorkbenchPartReference partRef) {
			listener.partClosed(partRef);
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
			listener.partDeactivated(partRef);
		}

		public void partOpened(IWorkbenchPartReference partRef) {
			listener.partOpened(partRef);
		}

		public void partHidden(IWorkbenchPartReference partRef) {
			listener.partHidden(partRef);
		}

		public void partVisible(IWorkbenchPartReference partRef) {
			listener.partVisible(partRef);
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
			listener.partInputChanged(partRef);
		}
	}
}
