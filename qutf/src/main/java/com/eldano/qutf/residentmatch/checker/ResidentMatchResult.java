package com.eldano.qutf.residentmatch.checker;

import com.eldano.qutf.admin.model.patient.IPatient;

/**
 * The outcome of a resident match: whether an existing patient matched, by which criteria set (its number), and
 * that patient.
 */
public class ResidentMatchResult {

	private final int residentMatchNumber;

	private final String residentMatchImportMessage;

	private final IPatient existingIPatient;

	ResidentMatchResult(int residentMatchNumber, String residentMatchImportMessage, IPatient existingIPatient) {
		this.residentMatchNumber = residentMatchNumber;
		this.residentMatchImportMessage = residentMatchImportMessage;
		this.existingIPatient = existingIPatient;
	}

	public boolean isMatched() {
		return existingIPatient != null;
	}

	/** The number of the criteria set that matched (1: every item at the same facility); 0 without a match. */
	public int getResidentMatchNumber() {
		return residentMatchNumber;
	}

	/** The items that matched, as the import's report names them. */
	public String getResidentMatchImportMessage() {
		return residentMatchImportMessage;
	}

	public IPatient getExistingIPatient() {
		return existingIPatient;
	}
}
