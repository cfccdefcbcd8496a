package com.eldano.hospice.importexport.code;

/**
 * Holds one assessment data line with its getters and setters.
 */
public class MDS2_AssData 
{
	// profile variables
	private String stateCd ;
	private String flatString ; //string of data element values in one line.
	private String lineNumber ;
	private String nh_swb ; //facility type
	private String SUB_REQ ;
	private String patName ;
	/**
	 * All fields start null. No setter validates or converts its value.
	 */
	public MDS2_AssData()
    {
    }
	
    public String getSUB_REQ() { return SUB_REQ; }
    public void   setSUB_REQ(String val) { SUB_REQ = val; }
    
    public String getPatName() { return patName; }
    public void   setPatName(String val) { patName = val; }
    
    /**
     * Facility type is stored in nh_swb, so the accessor name differs from the field.
     */
    public String getFacType() { return nh_swb; }
    public void   setFacType(String type) { nh_swb = type; }
    
    public String getStateCd() { return stateCd; }
    public void   setStateCd(String name) { stateCd = name; }
    
    public String getFlatString() { return flatString;}
    public void setFlatString(String flat) { flatString = flat; }
    
    public String getLineNumber() { return lineNumber; }
    public void setLineNumber(String line) { lineNumber = line; }
    
}
