package org.ifmc.qms.security.dao;

/**
 * A user of the program, as the security framework sees it.
 */
public interface IUser {

	/**
	 * The user's login name.
	 */
	String getId();
}
