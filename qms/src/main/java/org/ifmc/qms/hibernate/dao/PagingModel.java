package org.ifmc.qms.hibernate.dao;

/**
 * The page of results a query asks for: the position of its first row and its number of rows.
 */
public class PagingModel {

	private int start;

	private int maxLength;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
}
