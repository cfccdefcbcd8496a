/*
 * Keeps string settings in the instance-scope preference node org.ifmc.qms; each set or remove is
 * flushed at once, and a failed flush is only logged, so callers never see it.
 */
package org.ifmc.qms.util;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The program's settings, kept in the workspace's preferences.
 */
public class PropertiesUtil {

	private static IEclipsePreferences node() {
		return InstanceScope.INSTANCE.getNode("org.ifmc.qms");
	}

	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * Returns defaultValue when the key is unset, so the one-argument form gives null.
	 */
	public static String getProperty(String key, String defaultValue) {
		return node().get(key, defaultValue);
	}

	public static void setProperty(String key, String value) {
		node().put(key, value);
		flush();
	}

	public static void removeProperty(String key) {
		node().remove(key);
		flush();
	}

	private static void flush() {
		try {
			node().flush();
		} catch (BackingStoreException e) {
			LogUtils.log("Unable to store the settings", "org.ifmc.qms", e);
		}
	}
}
