package com.eldano.hospice.dao.dt;

/**
 * AssessmentDetermination: an answer of a topic (HIS record) to one of the questions that decide
 * what kind of record it is, such as the reason for the record (A0250). topic holds the id of
 * the topic it belongs to.
 */
public class AssessmentDetermination
{
	private String id;
	private String topic;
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

	public String getTopic()
	{
		return topic;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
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
}
