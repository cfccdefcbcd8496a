package org.ifmc.qms.hibernate;

/**
 * A failure to save or delete objects.
 */
public class PersistenceException extends HibernateException {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}
}
