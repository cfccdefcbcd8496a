package org.ifmc.qms.form.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;

/**
 * Checks form values against the rules of a validator definition (see {@link FormValidatorFactory}). A
 * rule runs when the form gives its item, to be validated, and every field its condition reads, so that
 * a form can validate some of its fields alone; a rule whose condition fails gives its error on its
 * item. A rule method that cannot judge its input (an exception of severity INFO) gives no error;
 * other exceptions end the validation.
 */
public class FormValidator {

	private final List<ValidationRule> rules;

	FormValidator(List<ValidationRule> rules) {
		this.rules = rules;
	}

	/** The errors by item, in the order of the rules. */
	public Map<String, List<ValidationError>> doValidate(Map<String, FormData> values)
			throws ExpressionEngineException {
		Map<String, List<ValidationError>> errors = new LinkedHashMap<String, List<ValidationError>>();
		for (ValidationError error : validate(values)) {
			if (!errors.containsKey(error.getItem())) {
				errors.put(error.getItem(), new ArrayList<ValidationError>());
			}
			errors.get(error.getItem()).add(error);
		}
		return errors;
	}

	/** The errors, in the order of the rules. */
	public List<ValidationError> validate(Map<String, FormData> values) throws ExpressionEngineException {
		Map<String, Data> data = new HashMap<String, Data>();
		for (Map.Entry<String, FormData> value : values.entrySet()) {
			data.put(value.getKey(), value.getValue() == null ? null : value.getValue().getData());
		}
		Context context = new Context(data);
		List<ValidationError> errors = new ArrayList<ValidationError>();
		for (ValidationRule rule : rules) {
			FormData item = values.get(rule.item);
			if (item == null || !item.isValidate()) {
				continue;
			}
			boolean given = true;
			for (String field : rule.condition.getFields()) {
				given &= context.hasField(field);
			}
			try {
				if (given && !rule.condition.isTrue(context)) {
					errors.add(new ValidationError(rule.item, rule.code, rule.message, rule.severity));
				}
			} catch (ExpressionEngineException e) {
				if (e.getSeverity() != ExpressionEngineException.Severity.INFO) {
					throw e;
				}
			}
		}
		return errors;
	}
}
