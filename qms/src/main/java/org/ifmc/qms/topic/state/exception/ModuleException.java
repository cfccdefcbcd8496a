package org.ifmc.qms.topic.state.exception;

/**
 * A module (open record) could not be started, read, run through its rules or saved.
 */
public class ModuleException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
