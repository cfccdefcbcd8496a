/*
 * Reads the feature.xml in each feature folder under the install location with DOM. It maps the
 * root element's id attribute to an AppFeatureInfo that holds its version attribute.
 */
package org.ifmc.qms.rcp.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.exception.ExceptionHandler;
import org.w3c.dom.Element;

/**
 * The features of the install: each features/&lt;id&gt;/feature.xml of the install folder.
 */
public class FeatureUtils {

	/** Feature id to its info. */
	public static Map<String, AppFeatureInfo> getXMLFeatureInfo() {
		Map<String, AppFeatureInfo> features = new HashMap<String, AppFeatureInfo>();
		File[] dirs = new File(Platform.getInstallLocation().getURL().getFile(), "features").listFiles();
		// listFiles returns null when the features folder is missing or unreadable; the loop then
		// has no folders to visit and the map comes back empty.
		for (File dir : dirs == null ? new File[0] : dirs) {
			File xml = new File(dir, "feature.xml");
			if (xml.isFile()) {
				try {
					Element feature = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
					features.put(feature.getAttribute("id"), new AppFeatureInfo(feature.getAttribute("version")));
				} catch (Exception e) {
					// A feature.xml that fails to parse is reported and skipped, and the remaining
					// features are still read.
					ExceptionHandler.handleException(e, false);
				}
			}
		}
		return features;
	}
}
