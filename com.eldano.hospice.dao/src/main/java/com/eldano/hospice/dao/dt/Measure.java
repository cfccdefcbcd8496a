package com.eldano.hospice.dao.dt;

/**
 * Measure: a measure set of a topic (HIS record), such as "HA" or "HD".
 */
public class Measure
{
	private String id;
	private String name;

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
}
