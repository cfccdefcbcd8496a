package org.ifmc.qms.topic.state.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.edit.engine.data.EditResult;
import org.ifmc.qms.edit.engine.data.ValidationError;

/**
 * The edit errors of a record, by the item (question or field) they are for.
 */
public class EditError {

	private final Map<String, List<ValidationError>> errors = new LinkedHashMap<String, List<ValidationError>>();

	public void add(String item, EditResult result) {
		List<ValidationError> list = errors.get(item);
		if (list == null) {
			list = new ArrayList<ValidationError>();
			errors.put(item, list);
		}
		list.addAll(result.getErrors());
	}

	/** The items that have errors. */
	public Collection<String> getQuestions() {
		return errors.keySet();
	}

	public List<ValidationError> getErrorListFor(String item) {
		return errors.get(item);
	}

	/** The highest severity of the item's errors (0 information, 1 warning, 2 error); -1 without one. */
	public int getSeverityFor(String item) {
		int severity = -1;
		List<ValidationError> list = errors.get(item);
		if (list != null) {
			for (ValidationError e : list) {
				severity = Math.max(severity, e.getSeverity());
			}
		}
		return severity;
	}
}
