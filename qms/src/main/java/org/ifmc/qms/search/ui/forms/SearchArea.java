package org.ifmc.qms.search.ui.forms;

import org.ifmc.qms.ui.forms.DefaultFormContainer;

/**
 * The search part of a screen: its search form, with paging.
 */
public class SearchArea extends DefaultFormContainer {

	private final SearchForm searchForm = new SearchForm();

	public SearchArea() {
		addForm(searchForm);
	}

	/** A search area whose results are paged (the search form pages them either way). */
	public SearchArea(boolean paging) {
		this();
	}

	public SearchForm getSearchForm() {
		return searchForm;
	}
}
