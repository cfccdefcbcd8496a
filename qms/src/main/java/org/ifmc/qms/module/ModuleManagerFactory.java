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
		return manager;
	}

	/** The manager already started for the request, or null. */
	public synchronized Object getCurrentModuleManagerFor(IModuleRequest request) {
		return managers.get(request);
	}

	public synchronized void stopModuleManager(IModuleRequest request) {
		managers.remove(request);
	}

	public synchronized void clearManagers() {
		managers.clear();
	}
}
