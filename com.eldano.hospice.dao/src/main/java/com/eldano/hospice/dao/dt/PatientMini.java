package com.eldano.hospice.dao.dt;

/**
 * PatientMini: a patient by its id only.
 */
public class PatientMini
{
	private String id;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}
}
