package com.eldano.hospice.topic.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in of the record screens: their images and the lifecycle manager the record editors open
 * through.
 */
public class UiPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.eldano.hospice.topic.ui";

	private static UiPlugin plugin;

	private LifecycleManager lifecycleManager;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static UiPlugin getDefault() {
		return plugin;
	}

	public LifecycleManager getLifecycleManager() {
		if (lifecycleManager == null) {
			lifecycleManager = new LifecycleManager();
		}
		return lifecycleManager;
	}

	/** The image at the path in this plug-in. */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
