/*
 * Holds a user's account data behind plain accessors: names, phone, email, a Provider, one
 * SecurityRole, activation and termination dates, two lock counters, the password and its date,
 * and a home-screen setting. The only logic is getSecurityRoles, which wraps the single role in a
 * collection for callers that work through the implemented interfaces. It extends Audited.
 */
package com.eldano.hospice.dao.dt;

import com.eldano.hospice.dao.util.ISecurityRoleProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.ifmc.qms.security.dao.ISecurityRole;
import org.ifmc.qms.security.dao.IUser;

/**
 * User: a user of the program. The id is the login name.
 */
public class User extends Audited implements IUser, ISecurityRoleProvider
{
	/**
	 * Database.getCurrentUser reads a User from the perspective session attribute "USER" and
	 * reports this id, or "SYSTEM" when none is stored.
	 */
	private String id;
	private String firstName;
	private String middleName;
	private String lastName;
	private String phoneNumber;
	private String phoneExtension;
	private String email;
	private Provider provider;
	/**
	 * Typed as the concrete SecurityRole. Because SecurityRole implements ISecurityRole,
	 * getSecurityRoles can add it to a collection of that interface type.
	 */
	private SecurityRole securityRole;
	private Date activationDate;
	private Date terminationDate;
	/**
	 * Both counters start at 0 on a new instance, and the setters accept any int, including
	 * negatives.
	 */
	private int lockCounter;
	private int securityQuestionLockCounter;
	private String password;
	private Date passwordDate;
	private String showHomeScreen;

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

	public String getMiddleName()
	{
		return middleName;
	}

	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneExtension()
	{
		return phoneExtension;
	}

	public void setPhoneExtension(String phoneExtension)
	{
		this.phoneExtension = phoneExtension;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public Provider getProvider()
	{
		return provider;
	}

	public void setProvider(Provider provider)
	{
		this.provider = provider;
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

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public Date getPasswordDate()
	{
		return passwordDate;
	}

	public void setPasswordDate(Date passwordDate)
	{
		this.passwordDate = passwordDate;
	}

	public String getShowHomeScreen()
	{
		return showHomeScreen;
	}

	public void setShowHomeScreen(String showHomeScreen)
	{
		this.showHomeScreen = showHomeScreen;
	}

	/**
	 * The roles of the user: its one security role, or none.
	 */
	public Collection<ISecurityRole> getSecurityRoles()
	{
		// Built new on each call and sized for the one role, so changes to the returned collection
		// do not reach this user.
		Collection<ISecurityRole> roles = new ArrayList<ISecurityRole>(1);
		// A null role gives an empty collection rather than null, so callers can iterate without a
		// check.
		if (securityRole != null)
		{
			roles.add(securityRole);
		}
		return roles;
	}
}
