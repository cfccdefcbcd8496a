/*
 * A data holder for one answer, with accessors for each field and a natural order that compares
 * the fields one by one until one differs.
 */
package com.eldano.hospice.dao.dt;

/**
 * Answer: one answer of a topic (HIS record) to a question; a question can have several
 * (rows, checkbox choices). The natural order is question code, parent question code, row, name,
 * description, nulls first.
 */
public class Answer implements Comparable<Answer>
{
	private String id;
	private String questionCode;
	private String parentQuestionCode;
	private int rowId;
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

	public String getParentQuestionCode()
	{
		return parentQuestionCode;
	}

	public void setParentQuestionCode(String parentQuestionCode)
	{
		this.parentQuestionCode = parentQuestionCode;
	}

	public int getRowId()
	{
		return rowId;
	}

	public void setRowId(int rowId)
	{
		this.rowId = rowId;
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

	public int compareTo(Answer other)
	{
		// Each step runs only while all earlier fields are equal; id never takes part, so two
		// answers that differ only in id compare as 0 and a sorted set keeps one of them.
		int result = compare(questionCode, other.questionCode);
		if (result == 0)
		{
			result = compare(parentQuestionCode, other.parentQuestionCode);
		}
		if (result == 0)
		{
			// Rows are compared by branches rather than by subtraction, which would overflow for
			// values such as Integer.MIN_VALUE; rows 2 and 5 give -1.
			result = rowId < other.rowId ? -1 : (rowId == other.rowId ? 0 : 1);
		}
		if (result == 0)
		{
			result = compare(name, other.name);
		}
		if (result == 0)
		{
			result = compare(description, other.description);
		}
		return result;
	}

	private static int compare(String s1, String s2)
	{
		// A null sorts before any string and two nulls are equal: compare(null, "B") is -1 and
		// compare("B", null) is 1.
		if (s1 == null)
		{
			return s2 == null ? 0 : -1;
		}
		return s2 == null ? 1 : s1.compareTo(s2);
	}
}
