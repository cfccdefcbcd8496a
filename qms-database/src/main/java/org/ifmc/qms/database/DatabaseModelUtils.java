package org.ifmc.qms.database;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.ifmc.qms.database.model.database.Database;

/**
 * Reads the database definition of a perspective (extension point org.ifmc.qms.database.databases) and its
 * SQL scripts.
 */
public class DatabaseModelUtils {

	/** The definition registered for the perspective, or null. */
	public static Database getDatabase(String perspectiveId) {
		IConfigurationElement e = DatabasePlugin.getExtension(perspectiveId);
		if (e == null) {
			return null;
		}
		ResourceSet set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMLResourceFactoryImpl());
		Resource resource = set.getResource(URI.createPlatformPluginURI(
				e.getContributor().getName() + "/" + e.getAttribute("definition"), true), true);
		return (Database) resource.getContents().get(0);
	}

	/**
	 * The script at the location: a URL, or a path in the plug-in of a perspective's database definition.
	 */
	public static SQLResource loadSQLResource(String location) throws IOException {
		URL url = location.contains(":") ? new URL(location) : DatabasePlugin.findScript(location);
		if (url == null) {
			throw new IOException("No SQL script at " + location);
		}
		try (InputStream in = url.openStream()) {
			return new SQLResource(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
