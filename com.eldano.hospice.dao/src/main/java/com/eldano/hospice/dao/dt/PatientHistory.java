/*
 * Holds a snapshot of a patient's identifying values (names, social security number, birthdate,
 * birth submit code and an int hideResident value) as a plain bean: every field has one getter and
 * one setter that store and return it unchanged, with no checks or conversion.
 */
package com.eldano.hospice.dao.dt;

import java.util.Date;

/**
 * PatientHistory: the last stored values of a patient, kept under the patient's id.
 */
public class PatientHistory
{
	private String id;
	private String firstName;
	private String lastName;
	private String socialSecurityNumber;
	/**
	 * Stored as a java.util.Date reference. The getter and setter pass the same object, so
	 * changing it through either side changes this record too.
	 */
	private Date birthdate;
	private String birthSubmitCode;
	private int hideResident;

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

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getSocialSecurityNumber()
	{
		return socialSecurityNumber;
	}

	public void setSocialSecurityNumber(String socialSecurityNumber)
	{
		this.socialSecurityNumber = socialSecurityNumber;
	}

	public Date getBirthdate()
	{
		return birthdate;
	}

	public void setBirthdate(Date birthdate)
	{
		this.birthdate = birthdate;
	}

	public String getBirthSubmitCode()
	{
		return birthSubmitCode;
	}

	public void setBirthSubmitCode(String birthSubmitCode)
	{
		this.birthSubmitCode = birthSubmitCode;
	}

	public int getHideResident()
	{
		return hideResident;
	}

	public void setHideResident(int hideResident)
	{
		this.hideResident = hideResident;
	}
}
