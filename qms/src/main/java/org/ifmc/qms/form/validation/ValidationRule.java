package org.ifmc.qms.form.validation;

import org.ifmc.qms.expression.engine.Expression;

/**
 * A rule of a validator: the item it checks, the error (code, message, severity) it gives and the
 * condition that a valid form meets.
 */
class ValidationRule {

	final String item;

	final String code;

	final String message;

	final int severity;

	final Expression condition;

	ValidationRule(String item, String code, String message, int severity, Expression condition) {
		this.item = item;
		this.code = code;
		this.message = message;
		this.severity = severity;
		this.condition = condition;
	}
}
