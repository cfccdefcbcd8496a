package org.ifmc.qms.session;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * One session per perspective, created on first use by the session factory that the perspective's plug-in
 * registers.
 */
public class SessionManager {

	public static final String EXTENSION_POINT = "org.ifmc.qms.sessionFactory";

	private static final SessionManager INSTANCE = new SessionManager();

	private final Map<String, ISession> sessions = new HashMap<String, ISession>();

	public static SessionManager newInstance() {
		return INSTANCE;
	}

	/** The session of the perspective, or null when no factory is registered for it. */
	public synchronized ISession getSession(String perspectiveId) {
		ISession session = sessions.get(perspectiveId);
		if (session == null) {
			ISessionFactory factory = getFactory(perspectiveId);
			if (factory != null) {
				session = factory.createSession();
				sessions.put(perspectiveId, session);
			}
		}
		return session;
	}

	public ISession getCurrentSession() {
		return getSession(PerspectiveUtils.getCurrentPerspectiveId());
	}

	/** The perspective of the first registered session factory. */
	public static String defaultPerspective() {
		ISessionFactory factory = getFactory(null);
		return factory == null ? null : factory.getPerspective();
	}

	/** The factory for the perspective; with a null id, the first one registered. */
	static ISessionFactory getFactory(String perspectiveId) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				ISessionFactory factory = (ISessionFactory) e.createExecutableExtension("class");
				if (perspectiveId == null || perspectiveId.equals(factory.getPerspective())) {
					return factory;
				}
			} catch (CoreException ex) {
				ExceptionHandler.handleException(ex, false);
			}
		}
		return null;
	}
}
