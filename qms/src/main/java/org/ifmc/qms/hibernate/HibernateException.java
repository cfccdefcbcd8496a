package org.ifmc.qms.hibernate;

/**
 * A failure of the persistence layer: the base of {@link PersistenceException} and {@link SearchException}.
 */
public class HibernateException extends Exception {

	private static final long serialVersionUID = 1L;

	public HibernateException(String message) {
		super(message);
	}

	public HibernateException(String message, Throwable cause) {
		super(message, cause);
	}

	public HibernateException(Throwable cause) {
		super(cause);
	}
}
