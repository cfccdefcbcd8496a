package org.ifmc.qms.hibernate;

/**
 * A failure to find or count objects.
 */
public class SearchException extends HibernateException {

	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}

	public SearchException(Throwable cause) {
		super(cause);
	}
}
