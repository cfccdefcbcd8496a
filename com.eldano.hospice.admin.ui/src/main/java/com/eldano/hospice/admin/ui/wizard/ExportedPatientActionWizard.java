/*
 * Asks the user to confirm an action on one patient through a single-page wizard, and records the
 * answer in the shared model. setModel must be called before the wizard opens, because addPages
 * reads the patient from the model to build the page title.
 */
package com.eldano.hospice.admin.ui.wizard;

import com.eldano.hospice.dao.dt.Patient;

import java.text.MessageFormat;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Wizard that asks the user to confirm an action on an exported patient.
 */
public class ExportedPatientActionWizard extends Wizard {

  private ExportedPatientModel model;

  private IWidgetSettings settings = new DefaultSettings();

  private ExportedPatientPage page;

  private String question;

  @SuppressWarnings("unused")
  private ExportedPatientActionWizard() {};

  public ExportedPatientActionWizard(String title, String question) {
    setWindowTitle(title);
    this.question = question;
  }

  public ExportedPatientModel getModel() {
    return model;
  }

  public void setModel(ExportedPatientModel model) {
    this.model = model;
  }

  public void addPages() {
    Patient patient = model.getPatient();
    // The question is a MessageFormat pattern where {0} is the first name and {1} the last, so
    // "Remove {0} {1}?" for Ann Lee reads "Remove Ann Lee?".
    page =
        new ExportedPatientPage(MessageFormat.format(question,
            new Object[] {patient.getFirstName(), patient.getLastName()}),
            settings);
    addPage(page);
  }

  @Override
  public void createPageControls(Composite pageContainer) {
    super.createPageControls(pageContainer);
    // Runs after super because the page's form exists only once its control is created.
    page.initialize(model);
  }

  public boolean performFinish() {
    // Only Finish sets the flag, so after a cancel the caller finds the model unchanged.
    model.setConfirmed(true);
    return true;
  }

}
