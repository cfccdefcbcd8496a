/*
 * Single wizard page that shows the records of a patient about to be deleted, in a
 * ConfirmPatientDeleteForm. The form is built in createControl, and initialize then passes it the
 * DeletePatientModel.
 */
package com.eldano.hospice.admin.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class DeletePatientPage extends WizardPage {

    private IForm form;

    private IWidgetSettings settings;

    public DeletePatientPage(String title, IWidgetSettings settings) {
	super("patientpage");
	setTitle(title);
	this.settings = settings;
	setPageComplete(true);
    }

    public void createControl(Composite parent) {
	form = new ConfirmPatientDeleteForm();
	setControl(form.createControl(parent, settings));
    }

    protected void initialize(DeletePatientModel model) {
	form.initialize(model);
    }
}
