package org.ifmc.qms.ui.widget;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * The look of the widgets a form builds: the SWT style of each kind of widget ("Composite.Style",
 * "Button.Style", "Label.Style", ...) and the colours ("Composite.Background").
 */
public interface IWidgetSettings {

	int getStyle(String key);

	Color getColor(String key);

	/** Gives the control the settings' colours. */
	void setupControl(Control control);
}
