/*
 * Checked exception with only the default constructor: no message or cause.
 */
package org.ifmc.qms.service.exceptions;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;
}
