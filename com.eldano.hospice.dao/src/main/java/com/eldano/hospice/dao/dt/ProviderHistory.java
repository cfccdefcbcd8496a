/*
 * Keeps a smaller set of facility values than Provider (name, city, state code and facId, plus the
 * id) as plain String properties with no checks, and extends Audited as Provider does.
 */
package com.eldano.hospice.dao.dt;


/**
 * ProviderHistory: the last stored values of a facility, kept under the provider's id.
 */
public class ProviderHistory extends Audited
{
	private String id;
	private String name;
	private String city;
	private String stateCode;
	private String facId;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getStateCode()
	{
		return stateCode;
	}

	public void setStateCode(String stateCode)
	{
		this.stateCode = stateCode;
	}

	public String getFacId()
	{
		return facId;
	}

	public void setFacId(String facId)
	{
		this.facId = facId;
	}
}
