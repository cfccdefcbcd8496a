/*
 * Stores named attributes in one map; every accessor is synchronized on this instance, so threads
 * sharing a session see one consistent map.
 */
package com.eldano.hospice.session.impl;

import java.util.HashMap;
import java.util.Map;

import org.ifmc.qms.session.ISession;

/**
 * The session of the application's perspective: its attributes by name.
 */
public class SessionImpl implements ISession {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	@Override
	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public synchronized void setAttribute(String name, Object value) {
		// Setting a name that is already present replaces its value, and HashMap accepts null
		// names and values.
		attributes.put(name, value);
	}

	@Override
	public synchronized void removeAttribute(String name) {
		attributes.remove(name);
	}
}
