package org.ifmc.qms.ui.util;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Helpers for widgets.
 */
public class WidgetUtil {

	/** The system color of this SWT id (SWT.COLOR_*). */
	public static Color getColor(int id) {
		return Display.getCurrent().getSystemColor(id);
	}
}
