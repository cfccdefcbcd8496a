package org.ifmc.qms.security.dao;

import java.util.Collection;
import java.util.Date;

/**
 * A user of the program, as the security framework sees it: the login reads and updates these.
 */
public interface IUser {

	/**
	 * The user's login name.
	 */
	String getId();

	/** The password as SecurityManager.encrypt gives it. */
	String getPassword();

	void setPassword(String password);

	/** The day the password was last set. */
	Date getPasswordDate();

	void setPasswordDate(Date passwordDate);

	/** Failed logins since the last good one. */
	int getLockCounter();

	void setLockCounter(int lockCounter);

	void setSecurityQuestionLockCounter(int securityQuestionLockCounter);

	Date getActivationDate();

	Date getTerminationDate();

	Collection<ISecurityRole> getSecurityRoles();
}
