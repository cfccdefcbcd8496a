/*
 * Describes one row of question data for a report as nine String properties with plain accessors
 * and no checks or conversion. ReportMeasureQuestions extends it without adding anything, so a
 * field added or renamed here changes measure rows as well.
 */
package com.eldano.hospice.dao.dt;

/**
 * ReportAssDeterQuestions: one assessment determination question of a topic (HIS record) as the
 * assessment report lists it. The display type is the number of the question's display as text.
 */
public class ReportAssDeterQuestions
{
	private String assessmentName;
	private String assessmentVersion;
	/**
	 * Holds the topic's id as text. Topic ids made by the Topic constructor are 32 hexadecimal
	 * characters.
	 */
	private String topicId;
	private String category;
	private String userId;
	private String shortDescription;
	private String description;
	/**
	 * Kept as a String, so comparing or sorting it compares text: "10" sorts before "2" unless the
	 * value is parsed first.
	 */
	private String displayType;
	private String questionCode;

	public String getAssessmentName()
	{
		return assessmentName;
	}

	public void setAssessmentName(String assessmentName)
	{
		this.assessmentName = assessmentName;
	}

	public String getAssessmentVersion()
	{
		return assessmentVersion;
	}

	public void setAssessmentVersion(String assessmentVersion)
	{
		this.assessmentVersion = assessmentVersion;
	}

	public String getTopicId()
	{
		return topicId;
	}

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDisplayType()
	{
		return displayType;
	}

	public void setDisplayType(String displayType)
	{
		this.displayType = displayType;
	}

	public String getQuestionCode()
	{
		return questionCode;
	}

	public void setQuestionCode(String questionCode)
	{
		this.questionCode = questionCode;
	}
}
