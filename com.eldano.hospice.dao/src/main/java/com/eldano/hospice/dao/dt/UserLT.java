/*
 * Holds a lighter view of a user (id, first name, role, dates, provider and the two lock counters)
 * with plain accessors. It neither extends Audited nor implements IUser or ISecurityRoleProvider,
 * so it cannot be passed where a User is required, and it has no getSecurityRoles.
 */
package com.eldano.hospice.dao.dt;

import java.util.Date;

/**
 * UserLT: a user as the user list shows it.
 */
public class UserLT
{
	private String id;
	private String firstName;
	/**
	 * Holds the role object itself. When it is null there is no empty-collection fallback as there
	 * is in User.
	 */
	private SecurityRole securityRole;
	private Date activationDate;
	private Date terminationDate;
	private Provider provider;
	/**
	 * Both counters default to 0 on a new instance and take any int the setters are given.
	 */
	private int lockCounter;
	private int securityQuestionLockCounter;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public SecurityRole getSecurityRole()
	{
		return securityRole;
	}

	public void setSecurityRole(SecurityRole securityRole)
	{
		this.securityRole = securityRole;
	}

	public Date getActivationDate()
	{
		return activationDate;
	}

	public void setActivationDate(Date activationDate)
	{
		this.activationDate = activationDate;
	}

	public Date getTerminationDate()
	{
		return terminationDate;
	}

	public void setTerminationDate(Date terminationDate)
	{
		this.terminationDate = terminationDate;
	}

	public Provider getProvider()
	{
		return provider;
	}

	public void setProvider(Provider provider)
	{
		this.provider = provider;
	}

	public int getLockCounter()
	{
		return lockCounter;
	}

	public void setLockCounter(int lockCounter)
	{
		this.lockCounter = lockCounter;
	}

	public int getSecurityQuestionLockCounter()
	{
		return securityQuestionLockCounter;
	}

	public void setSecurityQuestionLockCounter(int securityQuestionLockCounter)
	{
		this.securityQuestionLockCounter = securityQuestionLockCounter;
	}
}
