package com.eldano.hospice.dao.dt;

import java.util.Date;

/**
 * LockTable: a lock a user holds on a record, named by its table ("patient", "topic") and key.
 */
public class LockTable
{
	private String id;
	private String userId;
	private String tableName;
	private String tableKey;
	private Date lockDate;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableKey()
	{
		return tableKey;
	}

	public void setTableKey(String tableKey)
	{
		this.tableKey = tableKey;
	}

	public Date getLockDate()
	{
		return lockDate;
	}

	public void setLockDate(Date lockDate)
	{
		this.lockDate = lockDate;
	}
}
