package com.eldano.hospice.admin.ui.wizard;

import com.eldano.hospice.dao.dt.Patient;

/**
 * The patient a wizard of the patient screen works on.
 */
public class PatientModel {

	private Patient patient;

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}
}
