package com.eldano.hospice.admin.ui.wizard;

import com.eldano.hospice.dao.dt.Patient;

/**
 * The input of a patient wizard: the patient it is about, and whether the user confirmed.
 */
public class PatientModel {

	private Patient patient;

	private boolean confirmed;

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
