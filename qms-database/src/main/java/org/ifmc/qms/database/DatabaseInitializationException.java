/*
 * A checked exception that carries a message with the exception that caused it.
 */
package org.ifmc.qms.database;

public class DatabaseInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
