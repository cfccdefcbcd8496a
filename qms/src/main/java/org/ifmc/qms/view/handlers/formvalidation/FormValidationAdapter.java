package org.ifmc.qms.view.handlers.formvalidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidatorFactory;

/**
 * The expression service of a form, such as "Patient" or "Assessment": the form's data, given with
 * {@link #applyData(Map)}, which the rules of an open record read beside its answers, and the validation of
 * values by the validator of the form's name. The service runs while an adapter is open (until
 * {@link #close()}).
 */
public class FormValidationAdapter {

	private static final List<FormValidationAdapter> OPEN = new ArrayList<FormValidationAdapter>();

	private final String formName;

	private ArrayList<String> errorFields = new ArrayList<String>();

	private final Map<String, FormData> data = new LinkedHashMap<String, FormData>();

	public FormValidationAdapter(String formName) {
		this.formName = formName;
		synchronized (OPEN) {
			OPEN.add(this);
		}
	}

	public void applyData(Map<String, FormData> values) {
		data.putAll(values);
	}

	/** The errors of the form's validator (of the form's name) on the values, with the form's data given. */
	public List<ValidationError> doValidate(Map<String, FormData> values) throws ExpressionEngineException {
		Map<String, FormData> all = new HashMap<String, FormData>(data);
		all.putAll(values);
		List<ValidationError> errors = FormValidatorFactory.createValidator(formName).validate(all);
		errorFields = new ArrayList<String>();
		for (ValidationError error : errors) {
			if (!errorFields.contains(error.getItem())) {
				errorFields.add(error.getItem());
			}
		}
		return errors;
	}

	/** The fields the last validation found in error. */
	public ArrayList<String> getErrorFields() {
		return errorFields;
	}

	public void close() {
		synchronized (OPEN) {
			OPEN.remove(this);
		}
	}

	/** Whether an adapter is open. */
	public static boolean isServiceStarted() {
		synchronized (OPEN) {
			return !OPEN.isEmpty();
		}
	}

	/** The data given to the open adapters, by field. */
	public static Map<String, Data> getServiceData() {
		Map<String, Data> values = new HashMap<String, Data>();
		synchronized (OPEN) {
			for (FormValidationAdapter a : OPEN) {
				for (Map.Entry<String, FormData> e : a.data.entrySet()) {
					values.put(e.getKey(), e.getValue() == null ? null : e.getValue().getData());
				}
			}
		}
		return values;
	}
}
