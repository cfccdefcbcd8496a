package com.eldano.hospice.dao.dt;

/**
 * AssessmentHistory: one patient or facility value as it was when the topic (HIS record) was
 * created. The question code is the upper-cased column name of the patient or provider value;
 * name and description hold the value. The natural order is by question code, so a sorted set
 * holds one item per code.
 */
public class AssessmentHistory implements Comparable<AssessmentHistory>
{
	private String id;
	private String questionCode;
	private String name;
	private String description;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getQuestionCode()
	{
		return questionCode;
	}

	public void setQuestionCode(String questionCode)
	{
		this.questionCode = questionCode;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int compareTo(AssessmentHistory other)
	{
		if (questionCode == null)
		{
			return other.questionCode == null ? 0 : -1;
		}
		return other.questionCode == null ? 1 : questionCode.compareTo(other.questionCode);
	}
}
