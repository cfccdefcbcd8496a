/*
 * Holds one validation error row for a report as six String properties with plain accessors and no
 * checks.
 */
package com.eldano.hospice.dao.dt;

/**
 * ReportAssessmentErrors: one validation error of a topic (HIS record) as the errors report lists
 * it. The severity is "0" (informational), "1" (warning) or "2" (error).
 */
public class ReportAssessmentErrors
{
	private String topicId;
	private String userId;
	private String questionCode;
	/**
	 * A String, so error numbers order as text rather than numerically.
	 */
	private String errorNumber;
	private String errorMessage;
	/**
	 * Nothing here limits the value to the three codes. As text, "2".compareTo("1") is positive,
	 * so ordering by severity works only while each code stays a single digit.
	 */
	private String severity;

	public String getTopicId()
	{
		return topicId;
	}

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getQuestionCode()
	{
		return questionCode;
	}

	public void setQuestionCode(String questionCode)
	{
		this.questionCode = questionCode;
	}

	public String getErrorNumber()
	{
		return errorNumber;
	}

	public void setErrorNumber(String errorNumber)
	{
		this.errorNumber = errorNumber;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getSeverity()
	{
		return severity;
	}

	public void setSeverity(String severity)
	{
		this.severity = severity;
	}
}
