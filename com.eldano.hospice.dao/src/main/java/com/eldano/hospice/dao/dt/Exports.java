/*
 * Serializable bean for one export batch. It is keyed by an int batchId and holds descriptive
 * strings, a date and a set of PrevExpList entries. Each PrevExpList points back to its Exports
 * and carries its own composite key, which has a batchId.
 */
package com.eldano.hospice.dao.dt;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Exports
 */
public class Exports implements Serializable
{
	private static final long serialVersionUID = -575448846291871175L;

	private int batchId;
	private String exportDes;
	private String exportLoc;
	private Date exportDate;
	private String subType;
	private String mdsver;
	
	/**
	 * The set starts empty, so the getter returns a non-null set until a caller replaces it. The
	 * setter stores whatever set it is given, including null.
	 */
	private Set<PrevExpList> prevexplists = new HashSet<PrevExpList>(0);
	   
	public int getBatchId()
	{
	return batchId;
	}
	
	public void setBatchId(int batchid)
	{
	this.batchId = batchid;
	}
	
	public String getExportDes()
	{
	return exportDes;
	}
	
	public void setExportDes(String exportdes)
	{
	this.exportDes = exportdes;
	}
	
	public String getExportLoc()
	{
	return exportLoc;
	}
	
	public void setExportLoc(String exportloc)
	{
	this.exportLoc = exportloc;
	}
	
	public Date getExportDate()
	{
	return exportDate;
	}
	
	public void setExportDate(Date exportDate)
	{
	this.exportDate = exportDate;
	}
	
	public String getSubType()
	{
	return subType;
	}
	
	public void setSubType(String subType)
	{
	this.subType = subType;
	}
	
	public String getMdsver()
	{
	return mdsver;
	}
	
	public void setMdsver(String mdsver)
	{
	this.mdsver = mdsver;
	}
	
	public Set<PrevExpList> getPrevexplists()
	{
	return prevexplists;
	}
	
	public void setPrevexplists(Set<PrevExpList> prevexplists)
	{
	this.prevexplists = prevexplists;
	}
}
