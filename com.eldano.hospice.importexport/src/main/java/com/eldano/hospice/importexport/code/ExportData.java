/*
 * Mutable holder for one exported record's display values, kept as strings: name, RFA, RUGs, error
 * text, correction, ID and target date. It also holds a facility header Properties object, set
 * through setFacHeaderObj, and a failure flag.
 */
package com.eldano.hospice.importexport.code;

import java.util.Properties;

public class ExportData {
	private String name;
	private String RFA;
	private String RUGs;
	private String error;
	private String corr;
	private String ID;
	private String targetDate;
	private Properties facHeaderObj;
	/**
	 * Starts false, so a record counts as failed only after setFailed(true).
	 */
	private boolean failed = false;

	public void setFacHeaderObj(Properties fHObj) {
		facHeaderObj = fHObj;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRFA() {
		return RFA;
	}
	public void setRFA(String rFA) {
		RFA = rFA;
	}
	public String getRUGs() {
		return RUGs;
	}
	public void setRUGs(String rUGs) {
		RUGs = rUGs;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getCorr() {
		return corr;
	}
	public void setCorr(String corr) {
		this.corr = corr;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getTargetDate() {
		return targetDate;
	}
	public void setTargetDate(String targetDate) {
		this.targetDate = targetDate;
	}
	public boolean isFailed() {
		return failed;
	}
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
