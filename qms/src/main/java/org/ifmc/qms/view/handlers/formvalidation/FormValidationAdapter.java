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
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.util.ProjectUtils;

/**
 * The expression service of a form, a question model of the project such as "Patient" or "Assessment": the
 * form's data, given with {@link #applyData(Map)}, which the rules of an open record read beside its answers,
 * and the validation of values by the edits of the model's questions. The service runs while an adapter is
 * open (until {@link #close()}).
 */
public class FormValidationAdapter {

	private static final List<FormValidationAdapter> OPEN = new ArrayList<FormValidationAdapter>();

	private final String formName;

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

	/**
	 * The errors of the edits of the model's questions on the values, with the form's data given: a question's
	 * edit runs when its value is given to be validated.
	 */
	public List<ValidationError> doValidate(Map<String, FormData> values) throws ExpressionEngineException {
		Map<String, FormData> all = new HashMap<String, FormData>(data);
		all.putAll(values);
		Map<String, Data> fields = new HashMap<String, Data>();
		for (Map.Entry<String, FormData> e : all.entrySet()) {
			fields.put(e.getKey(), e.getValue() == null ? null : e.getValue().getData());
		}
		List<ValidationError> errors = new ArrayList<ValidationError>();
		for (org.ifmc.qms.project.Model m : ProjectUtils.getProject().getModel()) {
			if (m.getName().equals(formName)) {
				for (Category c : ((Model) ProjectUtils.load(m.getLocation())).getCategory()) {
					for (Question q : c.getQuestion()) {
						FormData value = all.get(q.getName());
						if (value != null && value.isValidate()) {
							ValidationError error = TopicViewHandler.edit(q, fields);
							if (error != null) {
								errors.add(error);
							}
						}
					}
				}
			}
		}
		return errors;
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
