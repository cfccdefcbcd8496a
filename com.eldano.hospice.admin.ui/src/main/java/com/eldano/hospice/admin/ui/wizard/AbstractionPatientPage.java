/*
 * Wizard page that shows a patient's HIS records in an AbstractionPatientTableForm. createControl
 * builds the form, and initialize, which passes it the PatientModel, must be called after that.
 * The page is marked complete from construction.
 */
package com.eldano.hospice.admin.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class AbstractionPatientPage extends WizardPage {

    private IForm form;

    private IWidgetSettings settings;

    public AbstractionPatientPage(String title, IWidgetSettings settings) {
	super("patientpage");
	setTitle(title);
	this.settings = settings;
	setPageComplete(true);
    }

    public void createControl(Composite parent) {
	form = new AbstractionPatientTableForm();
	setControl(form.createControl(parent, settings));
    }

    protected void initialize(PatientModel model) {
	form.initialize(model);
    }
}
