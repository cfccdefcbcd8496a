package org.ifmc.qms.search.ui.util;

import java.util.EventObject;

import org.ifmc.qms.search.util.SearchCriteria;

/**
 * A search asked for in a search form, with the criteria filled in.
 */
public class SearchEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final SearchCriteria[] searchCriteria;

	public SearchEvent(Object source, SearchCriteria[] searchCriteria) {
		super(source);
		this.searchCriteria = searchCriteria;
	}

	public SearchCriteria[] getSearchCriteria() {
		return searchCriteria;
	}
}
