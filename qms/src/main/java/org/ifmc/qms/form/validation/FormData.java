package org.ifmc.qms.form.validation;

import org.ifmc.qms.expression.engine.data.Data;

/**
 * A field's value given to a validator. A value that is not to be validated (validate false) is there
 * only for the rules of other fields to read.
 */
public class FormData {

	private final Data data;

	private final boolean validate;

	public FormData(Data data) {
		this(data, true);
	}

	public FormData(Data data, boolean validate) {
		this.data = data;
		this.validate = validate;
	}

	public Data getData() {
		return data;
	}

	public boolean isValidate() {
		return validate;
	}

	public String toString() {
		return String.valueOf(data);
	}
}
