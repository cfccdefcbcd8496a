package com.eldano.hospice.dao.dt;

/**
 * ApplicationProperty: a named setting of the application, such as its database version.
 */
public class ApplicationProperty
{
	private String name;
	private String value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
