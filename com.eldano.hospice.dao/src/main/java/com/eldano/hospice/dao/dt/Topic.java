/*
 * Models one record of a patient, with scalar values (name, version, status, dates, correction
 * number, original id) and four child sets. The constructor gives every new instance an id. Each
 * set starts as an empty HashSet, so the getters return non-null sets until a setter replaces one
 * with null. getAssessmentHistoryValue searches the history set by question code, and Database
 * builds a resident's name from it, falling back to the patient's own names.
 */
package com.eldano.hospice.dao.dt;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Topic: a HIS record (assessment) of a patient, with its answers, measures, assessment
 * determinations and the assessment history of the patient and facility values it was made with.
 * A new topic has its id from the start.
 */
public class Topic extends Audited
{
	private String id;
	private String name;
	private String version;
	private String status;
	private String abstractor;
	private Date abstractionDate;
	private Date admitDate;
	private Date dischargeDate;
	private Date targetDate;
	private Date exportDate;
	private Date importDate;
	private String correctionNum;
	private String origId;
	private String topicMeasure;
	/**
	 * An Integer rather than an int, so it stays null until set. Unboxing it into an int while it
	 * is null throws NullPointerException.
	 */
	private Integer totalAbstractionTime;
	private Patient patient;
	/**
	 * Each set's getter returns this same object, so callers that add or remove items change the
	 * topic directly. Duplicates are judged by the element type's equals and hashCode.
	 */
	private Set<Answer> answers = new HashSet<Answer>();
	private Set<Measure> measures = new HashSet<Measure>();
	private Set<AssessmentDetermination> assessmentDetermination = new HashSet<AssessmentDetermination>();
	private Set<AssessmentHistory> assessmentHistory = new HashSet<AssessmentHistory>();

	/**
	 * Uses a random UUID with its hyphens removed, giving 32 hexadecimal characters, the same form
	 * Database.createId produces. setId can overwrite it afterwards.
	 */
	public Topic()
	{
		id = UUID.randomUUID().toString().replace("-", "");
	}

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

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getAbstractor()
	{
		return abstractor;
	}

	public void setAbstractor(String abstractor)
	{
		this.abstractor = abstractor;
	}

	public Date getAbstractionDate()
	{
		return abstractionDate;
	}

	public void setAbstractionDate(Date abstractionDate)
	{
		this.abstractionDate = abstractionDate;
	}

	public Date getAdmitDate()
	{
		return admitDate;
	}

	public void setAdmitDate(Date admitDate)
	{
		this.admitDate = admitDate;
	}

	public Date getDischargeDate()
	{
		return dischargeDate;
	}

	public void setDischargeDate(Date dischargeDate)
	{
		this.dischargeDate = dischargeDate;
	}

	public Date getTargetDate()
	{
		return targetDate;
	}

	public void setTargetDate(Date targetDate)
	{
		this.targetDate = targetDate;
	}

	public Date getExportDate()
	{
		return exportDate;
	}

	public void setExportDate(Date exportDate)
	{
		this.exportDate = exportDate;
	}

	public Date getImportDate()
	{
		return importDate;
	}

	public void setImportDate(Date importDate)
	{
		this.importDate = importDate;
	}

	public String getCorrectionNum()
	{
		return correctionNum;
	}

	public void setCorrectionNum(String correctionNum)
	{
		this.correctionNum = correctionNum;
	}

	public String getOrigId()
	{
		return origId;
	}

	public void setOrigId(String origId)
	{
		this.origId = origId;
	}

	public String getTopicMeasure()
	{
		return topicMeasure;
	}

	public void setTopicMeasure(String topicMeasure)
	{
		this.topicMeasure = topicMeasure;
	}

	public Integer getTotalAbstractionTime()
	{
		return totalAbstractionTime;
	}

	public void setTotalAbstractionTime(Integer totalAbstractionTime)
	{
		this.totalAbstractionTime = totalAbstractionTime;
	}

	public Patient getPatient()
	{
		return patient;
	}

	public void setPatient(Patient patient)
	{
		this.patient = patient;
	}

	public Set<Answer> getAnswers()
	{
		return answers;
	}

	public void setAnswers(Set<Answer> answers)
	{
		this.answers = answers;
	}

	public Set<Measure> getMeasures()
	{
		return measures;
	}

	public void setMeasures(Set<Measure> measures)
	{
		this.measures = measures;
	}

	public Set<AssessmentDetermination> getAssessmentDetermination()
	{
		return assessmentDetermination;
	}

	public void setAssessmentDetermination(Set<AssessmentDetermination> assessmentDetermination)
	{
		this.assessmentDetermination = assessmentDetermination;
	}

	public Set<AssessmentHistory> getAssessmentHistory()
	{
		return assessmentHistory;
	}

	public void setAssessmentHistory(Set<AssessmentHistory> assessmentHistory)
	{
		this.assessmentHistory = assessmentHistory;
	}

	/**
	 * The value of the assessment history item with the question code, ignoring case, e.g.
	 * "LAST_NAME"; null when there is none.
	 */
	public String getAssessmentHistoryValue(String questionCode)
	{
		// Guards against a null set, which setAssessmentHistory allows.
		if (assessmentHistory != null)
		{
			for (AssessmentHistory item : assessmentHistory)
			{
				// Items without a question code are skipped. equalsIgnoreCase(null) is false, so a
				// null argument finds nothing and the method returns null.
				if (item.getQuestionCode() != null && item.getQuestionCode().equalsIgnoreCase(questionCode))
				{
					// Returns the item's name as the value. HashSet has no fixed order, so if two
					// items share a code, which one is returned is not defined.
					return item.getName();
				}
			}
		}
		return null;
	}
}
