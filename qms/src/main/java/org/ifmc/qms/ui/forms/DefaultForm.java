package org.ifmc.qms.ui.forms;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A form whose controls are its client area; subclasses build it.
 */
public abstract class DefaultForm implements IForm {

	private Object model;

	private Control control;

	public Control createControl(Composite parent, IWidgetSettings widgetSettings) {
		control = createClientArea(parent, widgetSettings);
		return control;
	}

	protected abstract Control createClientArea(Composite parent, IWidgetSettings widgetSettings);

	public void initialize(Object model) {
		this.model = model;
	}

	public Object getModel() {
		return model;
	}

	public Control getControl() {
		return control;
	}

	public void dispose() {
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
		control = null;
		model = null;
	}
}
