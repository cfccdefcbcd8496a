package com.eldano.hospice.dao.dt;

import java.util.Date;

/**
 * TopicHistory: the last stored values of a topic (HIS record), kept under the topic's id.
 */
public class TopicHistory
{
	private String id;
	private String patientId;
	private String name;
	private Date abstractionDate;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getPatientId()
	{
		return patientId;
	}

	public void setPatientId(String patientId)
	{
		this.patientId = patientId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Date getAbstractionDate()
	{
		return abstractionDate;
	}

	public void setAbstractionDate(Date abstractionDate)
	{
		this.abstractionDate = abstractionDate;
	}
}
