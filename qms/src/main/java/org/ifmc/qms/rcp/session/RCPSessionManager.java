package org.ifmc.qms.rcp.session;

import java.util.HashMap;
import java.util.Map;

/**
 * The workbench window's shared objects, such as its File menu ("FILE_MENU").
 */
public class RCPSessionManager {

	private static final RCPSessionManager INSTANCE = new RCPSessionManager();

	private final Map<String, Object> session = new HashMap<String, Object>();

	public static RCPSessionManager newInstance() {
		return INSTANCE;
	}

	public Map<String, Object> getCurrentSession() {
		return session;
	}
}
