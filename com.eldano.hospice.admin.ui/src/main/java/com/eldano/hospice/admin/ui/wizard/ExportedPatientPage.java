/*
 * Shows the patient from the model in a read-only confirmation form on one wizard page, which can
 * be finished without any input.
 */
package com.eldano.hospice.admin.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A wizard page showing the exported patient to be confirmed.
 */
public class ExportedPatientPage extends WizardPage {

  private IForm form;

  private IWidgetSettings settings;

  public ExportedPatientPage(String title, IWidgetSettings settings) {
    super("patientpage");
    setTitle(title);
    this.settings = settings;
    // Complete from the start, so Finish is enabled at once.
    setPageComplete(true);
  }

  public void createControl(Composite parent) {
    form = new ConfirmExportedPatientTableForm();
    setControl(form.createControl(parent, settings));
  }

  protected void initialize(ExportedPatientModel model) {
    // Needs createControl to have run first, since that is where form is assigned.
    form.initialize(model);
  }
}
