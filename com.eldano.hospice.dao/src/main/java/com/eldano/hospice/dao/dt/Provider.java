/*
 * Carries one facility's descriptive values as String properties: its name, two address lines,
 * city, state and zip codes, three identifiers and a contact person's name, phone number and
 * extension. Every field has a plain getter and setter with no checks, and the class extends
 * Audited.
 */
package com.eldano.hospice.dao.dt;


/**
 * Provider: a facility (hospice agency). The facility properties are read and written by name
 * through ProviderMap.
 */
public class Provider extends Audited
{
	/**
	 * The record's own key, separate from facilityId. User and UserLT hold a Provider by
	 * reference, not by this id.
	 */
	private String id;
	/**
	 * Shown in column 5 of the export tables that Database fills, read through the patient's
	 * provider.
	 */
	private String facilityName;
	private String facilityAddress1;
	private String facilityCity;
	/**
	 * Database.getProviders sorts on this property first and on facilityId second, so providers
	 * come grouped by state. It also fills column 7 of the export tables.
	 */
	private String facilityStateCode;
	private String facilityZipCode;
	/**
	 * Fills column 6 of the export tables. Its property name is written as a string in Database's
	 * projections, such as "provider.facilityId", so renaming the getter or setter means changing
	 * those strings as well.
	 */
	private String facilityId;
	private String facilityNationalProviderId;
	private String facilityCmsCertificationNumber;
	private String facilityContactPersonName;
	private String facilityContactPersonPhoneNumber;
	private String facilityAddress2;
	private String facilityContactPersonPhoneExtension;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getFacilityName()
	{
		return facilityName;
	}

	public void setFacilityName(String facilityName)
	{
		this.facilityName = facilityName;
	}

	public String getFacilityAddress1()
	{
		return facilityAddress1;
	}

	public void setFacilityAddress1(String facilityAddress1)
	{
		this.facilityAddress1 = facilityAddress1;
	}

	public String getFacilityCity()
	{
		return facilityCity;
	}

	public void setFacilityCity(String facilityCity)
	{
		this.facilityCity = facilityCity;
	}

	public String getFacilityStateCode()
	{
		return facilityStateCode;
	}

	public void setFacilityStateCode(String facilityStateCode)
	{
		this.facilityStateCode = facilityStateCode;
	}

	public String getFacilityZipCode()
	{
		return facilityZipCode;
	}

	public void setFacilityZipCode(String facilityZipCode)
	{
		this.facilityZipCode = facilityZipCode;
	}

	public String getFacilityId()
	{
		return facilityId;
	}

	public void setFacilityId(String facilityId)
	{
		this.facilityId = facilityId;
	}

	public String getFacilityNationalProviderId()
	{
		return facilityNationalProviderId;
	}

	public void setFacilityNationalProviderId(String facilityNationalProviderId)
	{
		this.facilityNationalProviderId = facilityNationalProviderId;
	}

	public String getFacilityCmsCertificationNumber()
	{
		return facilityCmsCertificationNumber;
	}

	public void setFacilityCmsCertificationNumber(String facilityCmsCertificationNumber)
	{
		this.facilityCmsCertificationNumber = facilityCmsCertificationNumber;
	}

	public String getFacilityContactPersonName()
	{
		return facilityContactPersonName;
	}

	public void setFacilityContactPersonName(String facilityContactPersonName)
	{
		this.facilityContactPersonName = facilityContactPersonName;
	}

	public String getFacilityContactPersonPhoneNumber()
	{
		return facilityContactPersonPhoneNumber;
	}

	public void setFacilityContactPersonPhoneNumber(String facilityContactPersonPhoneNumber)
	{
		this.facilityContactPersonPhoneNumber = facilityContactPersonPhoneNumber;
	}

	public String getFacilityAddress2()
	{
		return facilityAddress2;
	}

	public void setFacilityAddress2(String facilityAddress2)
	{
		this.facilityAddress2 = facilityAddress2;
	}

	public String getFacilityContactPersonPhoneExtension()
	{
		return facilityContactPersonPhoneExtension;
	}

	public void setFacilityContactPersonPhoneExtension(String facilityContactPersonPhoneExtension)
	{
		this.facilityContactPersonPhoneExtension = facilityContactPersonPhoneExtension;
	}
}
