package org.ifmc.qms.search.ui.util;

import java.util.EventObject;

import org.ifmc.qms.search.util.SearchCriteria;

/**
 * A search asked for in a search form, with the criteria filled in.
 */
public class SearchEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final SearchCriteria[] searchCriteria;

	private boolean hidden;

	public SearchEvent(Object source, SearchCriteria[] searchCriteria) {
		super(source);
		this.searchCriteria = searchCriteria;
	}

	/** A search asked for by code, not by a form: the criteria are the source; the flag marks a hidden patient's search. */
	public SearchEvent(SearchCriteria[] searchCriteria, boolean hidden) {
		this((Object) searchCriteria, searchCriteria);
		this.hidden = hidden;
	}

	public SearchCriteria[] getSearchCriteria() {
		return searchCriteria;
	}

	public boolean isHidden() {
		return hidden;
	}
}
