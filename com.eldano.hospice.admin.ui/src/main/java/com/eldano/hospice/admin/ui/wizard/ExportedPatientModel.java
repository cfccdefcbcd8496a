package com.eldano.hospice.admin.ui.wizard;

/**
 * The input of ExportedPatientActionWizard: the patient, and whether the user confirmed the action.
 */
public class ExportedPatientModel extends PatientModel {
}
