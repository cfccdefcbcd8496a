package org.ifmc.qms.security.dao.impl;

import org.ifmc.qms.security.dao.IUser;

/**
 * Reads and saves the users the login checks. The program's plug-in registers its subclass through the
 * extension point org.ifmc.qms.securityDAO; SecurityManager.getSecurityDAO finds it.
 */
public abstract class SecurityDAOImpl {

	/** The user with this login name, or null. */
	public abstract IUser getUser(String userName) throws SecurityException;

	public abstract void save(IUser user) throws SecurityException;
}
