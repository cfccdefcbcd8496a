package org.ifmc.qms.ui.forms;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A part of a screen that builds its own controls.
 */
public interface IForm {

	Control createControl(Composite parent, IWidgetSettings widgetSettings);

	/** Gives the form the object it shows. */
	void initialize(Object model);

	void dispose();
}
