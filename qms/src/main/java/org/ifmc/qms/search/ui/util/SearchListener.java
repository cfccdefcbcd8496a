package org.ifmc.qms.search.ui.util;

import java.util.Collection;

/**
 * Runs the searches of a search form and shows their results.
 */
public interface SearchListener {

	void searchPerformed(SearchEvent event);

	void refreshResults(Collection<?> results);
}
