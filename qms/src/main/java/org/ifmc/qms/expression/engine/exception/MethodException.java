/*
 * Marks failures raised inside a rule method. Call wraps a method's runtime exceptions in it.
 */
package org.ifmc.qms.expression.engine.exception;

/**
 * A failure inside a rule method.
 */
public class MethodException extends ExpressionEngineException {

	private static final long serialVersionUID = 1L;

	public MethodException(String message) {
		super(message);
	}

	public MethodException(String message, Throwable cause) {
		super(message, cause);
	}
}
