package org.ifmc.qms.database;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.ifmc.qms.exception.ExceptionHandler;
import org.osgi.framework.BundleContext;

/**
 * The databases of the perspectives, as their plug-ins register them (extension point
 * org.ifmc.qms.database.databases), and the workspace project that holds their files (backups).
 */
public class DatabasePlugin extends Plugin {

	public static final String EXTENSION_POINT = "org.ifmc.qms.database.databases";

	public static final String DATABASE_PROJECT = "Database";

	private static DatabasePlugin plugin;

	private final Map<String, IDatabase> databases = new HashMap<String, IDatabase>();

	public DatabasePlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		for (IDatabase database : databases.values()) {
			database.stopDatabase();
		}
		plugin = null;
		super.stop(context);
	}

	public static DatabasePlugin getDefault() {
		return plugin;
	}

	/** The database of the perspective, or null when none is registered for it. */
	public synchronized IDatabase getEmbeddedDatabase(String perspectiveId) {
		IDatabase database = databases.get(perspectiveId);
		IConfigurationElement e = getExtension(perspectiveId);
		if (database == null && e != null) {
			try {
				database = (IDatabase) e.createExecutableExtension("class");
				databases.put(perspectiveId, database);
			} catch (CoreException ex) {
				ExceptionHandler.handleException(ex, false);
			}
		}
		return database;
	}

	/** The workspace project of the databases' files, created and opened when needed. */
	public static IProject getDatabaseProject() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(DATABASE_PROJECT);
		try {
			if (!project.exists()) {
				project.create(null);
			}
			if (!project.isOpen()) {
				project.open(null);
			}
		} catch (CoreException e) {
			ExceptionHandler.handleException(e, false);
		}
		return project;
	}

	static IConfigurationElement getExtension(String perspectiveId) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			if (e.getAttribute("perspective").equals(perspectiveId)) {
				return e;
			}
		}
		return null;
	}

	/** The script at that path in a plug-in that contributes a database definition, or null. */
	static URL findScript(String path) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			URL url = Platform.getBundle(e.getContributor().getName()).getEntry(path);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}
