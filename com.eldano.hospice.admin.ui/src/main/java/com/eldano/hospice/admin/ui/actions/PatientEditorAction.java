package com.eldano.hospice.admin.ui.actions;

/**
 * Window action delegate that opens the patient administration screen, or brings it to the front
 * when it is open.
 */
public class PatientEditorAction extends AdminEditorAction {

	/** PATIENT_EDITOR_ID. */
	private static final String PATIENT_EDITOR_ID = "org.ifmc.cart.admin.ui.editors.patientEditor";

	public PatientEditorAction() {
		super("Patient", PATIENT_EDITOR_ID);
	}
}
