/*
 * Serializable bean for one entry of an export batch, identified by a PrevExpListId that pairs a
 * batchId with an assId. The exports field links back to the owning Exports, whose prevexplists
 * set holds the other side of the link. The remaining values, the target date among them, are
 * plain strings stored as given.
 */
package com.eldano.hospice.dao.dt;

import java.io.Serializable;

/**
 *
 * PrevExpList
 */
public class PrevExpList implements Serializable
{
	private static final long serialVersionUID = 5191138043120382416L;

	private PrevExpListId id;
    private Exports exports;
    private String rfa;
    private String targetDate;
    private String rugs;
    private String corr;
    /**
     * The capitalised field name is used directly by getFacId and setFacId, so a rename must touch
     * both.
     */
    private String FacId;
    
    public PrevExpListId getId()
    {
    return id;
    }
    
    public void setId(PrevExpListId id)
    {
    this.id = id;
    }
    
    public Exports getExports()
    {
        return exports;
    }
    
    public void setExports(Exports exports)
    {
        this.exports = exports;
    }

    public String getRfa()
    {
    return rfa;
    }
    
    public void setRfa(String rfa)
    {
    this.rfa = rfa;
    }

    public String getTargetDate()
    {
    return targetDate;
    }
    
    public void setTargetDate(String targetDate)
    {
    this.targetDate = targetDate;
    }

    public String getRugs()
    {
    return rugs;
    }
    
    public void setRugs(String rugs)
    {
    this.rugs = rugs;
    }

    public String getCorr()
    {
    return corr;
    }
    
    public void setCorr(String corr)
    {
    this.corr = corr;
    }

    public String getFacId()
    {
    return FacId;
    }
    
    public void setFacId(String FacId)
    {
    this.FacId = FacId;
    }
}
