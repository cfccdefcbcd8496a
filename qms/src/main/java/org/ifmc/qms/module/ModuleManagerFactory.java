package org.ifmc.qms.module;

import java.util.HashMap;
import java.util.Map;

import org.ifmc.qms.module.request.IModuleRequest;

/**
 * Starts one module manager per request and keeps it until it is stopped.
 */
public class ModuleManagerFactory {

	private static final ModuleManagerFactory INSTANCE = new ModuleManagerFactory();

	private final Map<IModuleRequest, TopicManager> managers = new HashMap<IModuleRequest, TopicManager>();

	/** The manager started last: the current one, which a request opened on the same record without its own shares. */
	private TopicManager current;

	public static ModuleManagerFactory getInstance() {
		return INSTANCE;
	}

	/** The manager of the request, started (its topic model created) if the request has none yet. */
	public synchronized Object getModuleManager(IModuleRequest request) {
		TopicManager manager = managers.get(request);
		if (manager == null) {
			manager = new TopicManager(request);
			managers.put(request, manager);
		}
		current = manager;
		return manager;
	}

	/**
	 * The manager already started for the request; a request without one gets the current manager (as the record
	 * editor does when it opens a new request on the record that the case wizard started), or null when none is.
	 */
	public synchronized Object getCurrentModuleManagerFor(IModuleRequest request) {
		TopicManager manager = managers.get(request);
		if (manager == null && request != null && current != null) {
			manager = current;
			managers.put(request, manager);
		}
		return manager;
	}

	/** Stops the request's manager, for every request that shares it. */
	public synchronized void stopModuleManager(IModuleRequest request) {
		TopicManager manager = managers.remove(request);
		if (manager != null) {
			managers.values().removeIf(m -> m == manager);
			if (manager == current) {
				current = null;
			}
		}
	}

	public synchronized void clearManagers() {
		managers.clear();
		current = null;
	}
}
