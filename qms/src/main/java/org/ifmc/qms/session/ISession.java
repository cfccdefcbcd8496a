package org.ifmc.qms.session;

/**
 * The objects that the screens of one perspective share, such as the logged-in user.
 */
public interface ISession {

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	void removeAttribute(String name);
}
