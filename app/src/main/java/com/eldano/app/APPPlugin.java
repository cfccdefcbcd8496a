package com.eldano.app;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.ifmc.qms.util.ProjectUtils;
import org.osgi.framework.BundleContext;

/**
 * The activator of the application plug-in.
 */
public class APPPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.eldano.app";

	private static APPPlugin plugin;

	public APPPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static APPPlugin getDefault() {
		return plugin;
	}

	/** The application's name: that of its project definition. */
	public static String appName() {
		return ProjectUtils.getProject().getName();
	}
}
