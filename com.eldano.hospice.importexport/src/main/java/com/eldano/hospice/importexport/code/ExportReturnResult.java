package com.eldano.hospice.importexport.code;

import java.util.ArrayList;

/**
 * What the export of one record for the error check gives: where its XML file was written, and the items whose
 * values were too long.
 */
public class ExportReturnResult {

	private String location;

	private ArrayList<String> lengthErrors;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public ArrayList<String> getLengthErrors() {
		return lengthErrors;
	}

	public void setLengthErrors(ArrayList<String> lengthErrors) {
		this.lengthErrors = lengthErrors;
	}
}
