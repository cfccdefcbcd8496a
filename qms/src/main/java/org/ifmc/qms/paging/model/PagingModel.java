package org.ifmc.qms.paging.model;

/**
 * Which page of a search's results is shown: the page length, the position of its first record
 * (from 0) and the number of records found.
 */
public class PagingModel {

	private int recordsPerPage = 100;

	private int startPosition;

	private int totalRecords;

	public int getRecordsPerPage() {
		return recordsPerPage;
	}

	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = Math.max(0, startPosition);
	}

	/** The position after the page's last record. */
	public int getEndPosition() {
		return Math.min(startPosition + recordsPerPage, totalRecords);
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
		if (startPosition >= totalRecords) {
			startPosition = 0;
		}
	}

	public boolean hasPrevious() {
		return startPosition > 0;
	}

	public boolean hasNext() {
		return startPosition + recordsPerPage < totalRecords;
	}
}
