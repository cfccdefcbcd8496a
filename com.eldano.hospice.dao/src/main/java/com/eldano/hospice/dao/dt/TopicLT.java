/*
 * Bean holding a topic's id, name, status, version, dates, correction data and linked Patient. A
 * nested comparator orders rows by patient last name, then patient first name, then target date,
 * then topic name. TopicLTDAO.find sorts its results with the single shared instance returned by
 * getTopicLTComparator. The comparator dereferences the patient, both patient names and the topic
 * name, so each of them must be non-null for the rows being sorted.
 */
package com.eldano.hospice.dao.dt;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

/**
 *
 * TopicLT
 */
public class TopicLT
{

    private String id;
    private String name;
    private String status;
    private String version;
    private String abstractor;
    
    private Date exportDate;
    
    private Date admitDate;
    
    private Date importDate;
    
    private Date dischargeDate;
    
    private Date abstractionDate;

    /**
     * The comparator reads this patient's last and first names, so this field must be set before
     * sorting.
     */
    private Patient patient;
    
    private String correctionNum;
    private String origId;

    /**
     * This is the third sort key, compared by time with earlier dates first.
     */
    private Date targetDate;
	private String rowLocked;
	
	private String reasonForRecord;

    
    
    public String getReasonForRecord() {
		return reasonForRecord;
	}

	public void setReasonForRecord(String reasonForRecord) {
		this.reasonForRecord = reasonForRecord;
	}

	public String getCorrectionNum() {
		return correctionNum;
	}

	public void setCorrectionNum(String correctionNum) {
		this.correctionNum = correctionNum;
	}

	public String getOrigId() {
		return origId;
	}

	public void setOrigId(String origId) {
		this.origId = origId;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient( Patient patient ) {
		this.patient = patient;
	}

	public TopicLT()
    {

    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public String getAbstractor()
    {
        return abstractor;
    }

    public void setAbstractor( String abstractor )
    {
        this.abstractor = abstractor;
    }

    public Date getAdmitDate()
    {
        return admitDate;
    }

    public void setAdmitDate( Date admitDate )
    {
        this.admitDate = admitDate;
    }

    public Date getDischargeDate()
    {
        return dischargeDate;
    }

    public void setDischargeDate( Date dischargeDate )
    {
        this.dischargeDate = dischargeDate;
    }

    public Date getAbstractionDate()
    {
        return abstractionDate;
    }

    public void setAbstractionDate( Date abstractionDate )
    {
        this.abstractionDate = abstractionDate;
    }

    public Date getExportDate()
    {
        return exportDate;
    }

    public void setExportDate( Date exportDate )
    {
        this.exportDate = exportDate;
    }

    public Date getImportDate()
    {
        return importDate;
    }

    public void setImportDate( Date importDate )
    {
        this.importDate = importDate;
    }

    public Date getTargetDate()
    {
        return targetDate;
    }

    public void setTargetDate( Date targetDate )
    {
        this.targetDate = targetDate;
    }

	public String getRowLocked() {
		return rowLocked;
	}

	public void setRowLocked(String rowLocked) {
		this.rowLocked = rowLocked;
	}
	
	/*
	 * Orders by patient last name, patient first name, target date and topic name.
	 */
	static class TopicLTComparator implements  Comparator<TopicLT>
	{
		/**
		 * For example, take two rows for SMITH, JOHN, one with a target date and one without: the
		 * dated row sorts first. When the dates are equal or both missing, the topic names TOPIC A
		 * and topic b compare as TOPIC A and TOPIC B.
		 */
		@Override
		public int compare(TopicLT topicLT1, TopicLT topicLT2)
		{
			int result=0;
			// A Collator for the default locale is fetched on each call, so the comparator keeps
			// no state between comparisons. Ordering follows the locale's rules rather than raw
			// character codes.
			Collator collator = Collator.getInstance();
			
			// Upper-casing first makes names that differ only in case, such as McDonald and
			// MCDONALD, compare equal, so the next key decides.
			String patientLName1=(topicLT1.getPatient().getLastName()).toUpperCase();
			String patientLName2=(topicLT2.getPatient().getLastName()).toUpperCase();
			result = collator.compare(patientLName1,patientLName2);
			if(result==0)
			{
				String patientFName1=(topicLT1.getPatient().getFirstName()).toUpperCase();
				String patientFName2=(topicLT2.getPatient().getFirstName()).toUpperCase();
				result = collator.compare(patientFName1,patientFName2);
				if (result==0)
				{
					Date topicEffDate1=topicLT1.getTargetDate();
					Date topicEffDate2=topicLT2.getTargetDate();
					// A missing target date sorts after a set one. If both are missing
					// the dates count as equal and the topic name decides.
					if(topicEffDate1!=null && topicEffDate2!=null)
						result = topicEffDate1.compareTo(topicEffDate2);
					else if(topicEffDate1!=null || topicEffDate2!=null)
						result = (topicEffDate1==null) ? 1 : -1;
					else
						result = 0;
					if (result==0)
					{
						String topicName1=(topicLT1.getName()).toUpperCase();
						String topicName2=(topicLT2.getName()).toUpperCase();
						result = collator.compare(topicName1, topicName2);
					}
				}
			}
		 return result;	
		}
	}
	
   /**
    * One instance serves every caller through the getter. It is package-visible and has no fields.
    */
   static TopicLTComparator topicLTComparator=new TopicLTComparator();
   /**
    * Returns the shared instance that TopicLTDAO.find uses to sort query results.
    */
   public static Comparator<TopicLT> getTopicLTComparator()
   {
    return topicLTComparator;
   }                    

}
