/*
 * Opens one fixed help resource in the workbench help system each time the mouse button is
 * released over the control this listener is attached to; mouse press and double-click do nothing.
 */
package com.eldano.hospice.admin.ui.util;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

class HelpListener implements MouseListener {
	private String helpUrl;

	public HelpListener(String url) {
		this.helpUrl = url;
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
	}

	public void mouseUp(MouseEvent e) {
		// syncExec runs the runnable on the UI thread that owns the current display.
		Display.getCurrent().syncExec(new Runnable() {
			public void run() {
				PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(helpUrl);
			}
		});
	}
}
