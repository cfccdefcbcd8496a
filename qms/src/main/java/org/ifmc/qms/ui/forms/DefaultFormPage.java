/*
 * Builds a page composite with a title label in the header font above the single form, which fills
 * the room below it. The widget settings must be set before createControl, since that is when they
 * are handed to the form. setTitle works before or after the control exists: before, the stored
 * text is used when the label is made; after, the label is updated directly.
 */
package org.ifmc.qms.ui.forms;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A whole screen: a title over one form.
 */
public class DefaultFormPage {

	private final IForm form;

	private String title = "";

	private Label titleLabel;

	private IWidgetSettings widgetSettings = new DefaultSettings();

	public DefaultFormPage(IForm form) {
		this.form = form;
	}

	public void setWidgetSettings(IWidgetSettings widgetSettings) {
		this.widgetSettings = widgetSettings;
	}

	public void setTitle(String title) {
		this.title = title;
		if (titleLabel != null && !titleLabel.isDisposed()) {
			titleLabel.setText(title);
			// Lays the parent out again so the label's size fits the new text.
			titleLabel.getParent().layout();
		}
	}

	public String getTitle() {
		return title;
	}

	public Control createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		widgetSettings.setupControl(comp);
		comp.setLayout(new GridLayout());
		titleLabel = new Label(comp, SWT.NONE);
		widgetSettings.setupControl(titleLabel);
		titleLabel.setFont(JFaceResources.getHeaderFont());
		titleLabel.setText(title);
		Control c = form.createControl(comp, widgetSettings);
		// Replaces any layout data the form's control already carries, so the form always fills
		// the page under the title.
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return comp;
	}

	public IForm getForm() {
		return form;
	}
}
