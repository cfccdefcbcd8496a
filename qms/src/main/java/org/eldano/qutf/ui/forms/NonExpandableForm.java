/*
 * Puts whatever client area super.createControl builds inside an SWT Group titled with the
 * heading, which gives a section that cannot collapse. The heading may be set before or after
 * createControl.
 */
package org.eldano.qutf.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.layout.GridLayout;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A section with a heading that is always open; subclasses build its client area.
 */
public abstract class NonExpandableForm extends DefaultForm {

	private String headingText = "";

	private Group group;

	public void setHeadingText(String headingText) {
		this.headingText = headingText;
		// Before createControl, or after the group is disposed, only the kept text changes;
		// createControl applies it later.
		if (group != null && !group.isDisposed()) {
			group.setText(headingText);
		}
	}

	public String getHeadingText() {
		return headingText;
	}

	@Override
	public Control createControl(Composite parent, IWidgetSettings widgetSettings) {
		group = new Group(parent, SWT.NONE);
		widgetSettings.setupControl(group);
		group.setText(headingText);
		Layout layout = new GridLayout();
		group.setLayout(layout);
		Control client = super.createControl(group, widgetSettings);
		// The client fills the group's single grid column unless it already has its own layout
		// data.
		if (client.getLayoutData() == null) {
			client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		return group;
	}
}
