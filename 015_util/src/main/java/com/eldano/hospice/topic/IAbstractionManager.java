package com.eldano.hospice.topic;

import java.util.Collection;

import org.ifmc.qms.hibernate.SearchException;

/**
 * The records (abstractions) of the program and who may abstract them.
 */
public interface IAbstractionManager {

	/** The ids of the users who may abstract records. */
	Collection<String> getAllCARTAbstractorIDs() throws SearchException;

	/** The ids of the users of the facility (provider) who may abstract its records. */
	Collection<String> getAbstractorIDsForTheProvider(String providerId) throws SearchException;
}
