package com.eldano.qutf.admin.model.patient;

/**
 * A patient as the resident match sees it.
 */
public interface IPatient {

	String getId();

	String getFirstName();

	String getLastName();
}
