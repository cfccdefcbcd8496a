package org.ifmc.qms.edit.engine.data;

/**
 * An error found on an item (a field or question): its code, message and severity (1 a warning, 2 an
 * error that stops the save).
 */
public class ValidationError {

	private String code;

	private String item;

	private String message;

	private int severity;

	public ValidationError(String code) {
		this.code = code;
	}

	public ValidationError(String item, String code, String message, int severity) {
		this.item = item;
		this.code = code;
		this.message = message;
		this.severity = severity;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public String toString() {
		return item + " " + code + " " + message;
	}
}
