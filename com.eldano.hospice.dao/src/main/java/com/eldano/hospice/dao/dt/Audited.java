/*
 * A base class holding creation and last-change stamps, with plain accessors and no logic; Patient
 * extends it.
 */
package com.eldano.hospice.dao.dt;

import java.util.Date;

/**
 * Who created and last changed a record, and when; the DAOs stamp these on save.
 */
public class Audited
{
	private Date createDate;
	private String createUser;
	private Date updateDate;
	private String updateUser;

	/**
	 * Getters and setters pass the Date objects by reference, so changing a returned date changes
	 * the record.
	 */
	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public String getCreateUser()
	{
		return createUser;
	}

	public void setCreateUser(String createUser)
	{
		this.createUser = createUser;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public String getUpdateUser()
	{
		return updateUser;
	}

	public void setUpdateUser(String updateUser)
	{
		this.updateUser = updateUser;
	}
}
