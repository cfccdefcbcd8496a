package org.ifmc.qms.module.util;

import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * The module (open record) that is worked on now: the request that the screens put in the session as
 * "CURRENT_MODULE", and its manager.
 */
public class ModuleUtil {

	public static IModuleRequest getCurrentModuleRequest() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		return session == null ? null : (IModuleRequest) session.getAttribute("CURRENT_MODULE");
	}

	/** The manager of the current request, or null when none is started. */
	public static TopicManager getCurrentTopicManager() {
		IModuleRequest request = getCurrentModuleRequest();
		return request == null ? null : (TopicManager) ModuleManagerFactory.getInstance().getCurrentModuleManagerFor(request);
	}
}
