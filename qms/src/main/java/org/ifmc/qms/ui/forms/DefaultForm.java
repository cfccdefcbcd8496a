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

	private Object layoutData;

	public Control createControl(Composite parent, IWidgetSettings widgetSettings) {
		control = createClientArea(parent, widgetSettings);
		if (layoutData != null && control != null) {
			control.setLayoutData(layoutData);
		}
		return control;
	}

	/** The layout data the form's control gets when it is made. */
	public void setLayoutData(Object layoutData) {
		this.layoutData = layoutData;
	}

	/** Builds the form's controls; forms that make their whole control in createControl need not. */
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		return new Composite(parent, widgetSettings.getStyle("Composite.Style"));
	}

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
