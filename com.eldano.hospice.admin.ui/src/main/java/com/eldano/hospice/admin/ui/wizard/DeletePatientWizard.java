/*
 * One-page wizard that shows a patient's records before deletion. setModel must be called before
 * the wizard adds its pages, because addPages reads the patient's name from the model for the page
 * title. createPageControls passes the model to the page once its controls exist.
 */
package com.eldano.hospice.admin.ui.wizard;

import com.eldano.hospice.admin.ui.Messages;
import com.eldano.hospice.dao.dt.Patient;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class DeletePatientWizard extends Wizard {

    private DeletePatientModel model;

    private IWidgetSettings settings = new DefaultSettings();

    private DeletePatientPage page;

    public DeletePatientWizard() {
	setWindowTitle(Messages.getString("PatientEditor.ConfirmDelete.message"));
    }

    public DeletePatientModel getModel() {
	return model;
    }

    public void setModel(DeletePatientModel model) {
	this.model = model;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    public void addPages() {
	final String formatPattern = Messages.getString("PatientEditor.delete_single_patient");
	final Patient r = model.getPatient();
	// The message pattern receives the first name as argument 0 and the last name as argument 1.
	// The formatted text is trimmed, and a null result becomes an empty string.
	final String deletePatientMessage = StringUtils.trimToEmpty(MessageFormat.format(formatPattern, r.getFirstName(), r
		.getLastName()));
	page = new DeletePatientPage(deletePatientMessage, settings);
	addPage(page);

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#createPageControls(org.eclipse.swt.widgets.Composite)
     */
    public void createPageControls(Composite pageContainer) {
	super.createPageControls(pageContainer);
	// This must run after super.createPageControls, which creates the page's form; initialize uses
	// that form.
	page.initialize(model);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#canFinish()
     */
    public boolean canFinish() {
	// Returning false means the wizard dialog never enables its Finish button.
	return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish() {
	// Marks the model as not confirmed, then returns true so the wizard may close.
	model.setConfirmed(false);
	return true;
    }

}
