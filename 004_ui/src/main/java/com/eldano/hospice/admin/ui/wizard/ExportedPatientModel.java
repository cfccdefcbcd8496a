package com.eldano.hospice.admin.ui.wizard;

/**
 * The patient of ExportedPatientActionWizard, and whether the user confirmed the action.
 */
public class ExportedPatientModel extends PatientModel {

	private boolean confirmed;

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
