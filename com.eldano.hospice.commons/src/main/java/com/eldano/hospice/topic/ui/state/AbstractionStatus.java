/*
 * Names the abstraction status values as string constants and gives all of them as one collection.
 */
package com.eldano.hospice.topic.ui.state;

import java.util.ArrayList;
import java.util.Collection;

public class AbstractionStatus {

	public static final String OUTDATED = "OUTDATED";

	public static final String IN_USE = "IN_USE";

	public static final String EXPORT_READY = "EXPORT_READY";

	public static final String EXPORTED = "EXPORTED";

	/**
	 * The constant's name and its stored string differ, so any comparison or persisted value uses
	 * "DATA_ENTRY".
	 */
	public static final String EDIT_ERRORS = "DATA_ENTRY";

	public static final String NEW = "NEW";

	/**
	 * Builds a new list on each call, so callers can change the result without affecting other
	 * callers.
	 */
	public static final Collection<String> getStatus() {

		Collection<String> statuses = new ArrayList<String>();
		statuses.add(IN_USE);
		statuses.add(OUTDATED);
		statuses.add(EXPORT_READY);
		statuses.add(EXPORTED);
		statuses.add(EDIT_ERRORS);
		statuses.add(NEW);

		return statuses;
	}
}
