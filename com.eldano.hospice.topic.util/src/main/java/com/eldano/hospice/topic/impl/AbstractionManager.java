package com.eldano.hospice.topic.impl;

import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.topic.IAbstractionManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;

import org.ifmc.qms.hibernate.SearchException;

/**
 * The records of the program: who may abstract them, and the news that a record changed, which the screens
 * listing records listen to (the event's source is this manager, its new value the changed record).
 */
public class AbstractionManager implements IAbstractionManager {

	public static final String TOPIC_PROPERTY = "TOPIC";

	private static final AbstractionManager INSTANCE = new AbstractionManager();

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public static AbstractionManager getInstance() {
		return INSTANCE;
	}

	/** The ids of all users; a failed search is thrown unchecked, as the record search's callers take it. */
	public Collection<String> getAllCARTAbstractorIDs() {
		try {
			return CommonManager.newInstance().findIDs();
		} catch (SearchException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public Collection<String> getAbstractorIDsForTheProvider(String providerId) {
		try {
			return CommonManager.newInstance().findIDsByProviderDBId(providerId);
		} catch (SearchException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The statuses a user may give a record by hand: NEW and DATA_ENTRY follow from its answers and edits
	 * only.
	 */
	public Collection<String> getAdjAbstractionStatus() {
		Collection<String> statuses = new ArrayList<String>();
		statuses.add("IN_USE");
		statuses.add("EXPORT_READY");
		statuses.add("EXPORTED");
		statuses.add("OUTDATED");
		return statuses;
	}

	public void addListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/** Tells the listeners that the record (a topic DAO) changed. */
	public void firePropertyChange(Object topic) {
		pcs.firePropertyChange(TOPIC_PROPERTY, null, topic);
	}
}
