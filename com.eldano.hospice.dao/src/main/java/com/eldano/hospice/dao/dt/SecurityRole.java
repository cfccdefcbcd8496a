package com.eldano.hospice.dao.dt;

import org.ifmc.qms.security.dao.ISecurityRole;

/**
 * SecurityRole: a role users hold, such as "System Administrator" (id "7").
 */
public class SecurityRole implements ISecurityRole
{
	private String id;
	private String description;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
