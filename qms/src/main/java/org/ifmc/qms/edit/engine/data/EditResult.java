package org.ifmc.qms.edit.engine.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of one item.
 */
public class EditResult {

	private final List<ValidationError> errors;

	public EditResult(List<ValidationError> errors) {
		this.errors = errors == null ? new ArrayList<ValidationError>() : errors;
	}

	public List<ValidationError> getErrors() {
		return errors;
	}

	/** The highest severity of the errors, 0 without any. */
	public int getSeverity() {
		int severity = 0;
		for (ValidationError error : errors) {
			severity = Math.max(severity, error.getSeverity());
		}
		return severity;
	}
}
