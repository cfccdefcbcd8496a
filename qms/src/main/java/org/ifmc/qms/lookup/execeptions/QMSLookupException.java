package org.ifmc.qms.lookup.execeptions;

/**
 * A lookup table that cannot be read.
 */
public class QMSLookupException extends Exception {

	private static final long serialVersionUID = 1L;

	public QMSLookupException(String message, Throwable cause) {
		super(message, cause);
	}
}
