package org.ifmc.qms.expression.engine.exception;

/**
 * A failure to evaluate an expression. INFO marks input a rule could not judge (an invalid date, for
 * example), which callers do not report.
 */
public class ExpressionEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Severity {
		INFO, WARNING, ERROR
	}

	private Severity severity = Severity.ERROR;

	public ExpressionEngineException(String message) {
		super(message);
	}

	public ExpressionEngineException(String message, Throwable cause) {
		super(message, cause);
		if (cause instanceof ExpressionEngineException) {
			severity = ((ExpressionEngineException) cause).getSeverity();
		}
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}
}
