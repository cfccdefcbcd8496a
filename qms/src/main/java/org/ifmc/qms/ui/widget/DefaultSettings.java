package org.ifmc.qms.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * The settings of the ordinary forms: plain styles and the system colours.
 */
public class DefaultSettings implements IWidgetSettings {

	public int getStyle(String key) {
		if ("Button.Style".equals(key)) {
			return SWT.PUSH;
		} else if ("Text.Style".equals(key)) {
			return SWT.BORDER | SWT.SINGLE;
		}
		return SWT.NONE;
	}

	/** No colour of its own: the controls keep the system's. */
	public Color getColor(String key) {
		return null;
	}

	public void setupControl(Control control) {
		Color background = getColor("Composite.Background");
		if (background != null) {
			control.setBackground(background);
		}
	}
}
