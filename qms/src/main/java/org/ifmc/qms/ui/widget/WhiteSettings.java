/*
 * Gives forms a white background by answering "Composite.Background" with the system white.
 * DefaultSettings.setupControl then applies it to each control.
 */
package org.ifmc.qms.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Settings with a white background.
 */
public class WhiteSettings extends DefaultSettings {

	@Override
	public Color getColor(String key) {
		if ("Composite.Background".equals(key)) {
			return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		}
		return super.getColor(key);
	}
}
