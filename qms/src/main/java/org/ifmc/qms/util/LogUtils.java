package org.ifmc.qms.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the platform log; the category (a plug-in or package name) becomes the status' plug-in id.
 */
public class LogUtils {

	private static final ILog LOG = ILog.of(LogUtils.class);

	public static void log(String msg, String category) {
		log(msg, category, IStatus.INFO);
	}

	/** @param level an {@link IStatus} severity */
	public static void log(String msg, String category, int level) {
		LOG.log(new Status(level, String.valueOf(category), String.valueOf(msg)));
	}

	public static void log(String msg, String category, Throwable t) {
		LOG.log(new Status(IStatus.ERROR, String.valueOf(category), String.valueOf(msg), t));
	}
}
