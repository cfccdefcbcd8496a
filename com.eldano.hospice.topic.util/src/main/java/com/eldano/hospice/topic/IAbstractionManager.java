package com.eldano.hospice.topic;

import java.util.Collection;

/**
 * The records (abstractions) of the program and who may abstract them.
 */
public interface IAbstractionManager {

	/** The ids of the users who may abstract records. */
	Collection<String> getAllCARTAbstractorIDs();

	/** The ids of the users of the facility (provider) who may abstract its records. */
	Collection<String> getAbstractorIDsForTheProvider(String providerId);
}
