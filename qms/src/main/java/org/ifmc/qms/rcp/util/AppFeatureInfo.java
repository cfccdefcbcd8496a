package org.ifmc.qms.rcp.util;

/**
 * An installed feature: its id and version, read from its feature.xml.
 */
public class AppFeatureInfo {

	private final String featureVersion;

	public AppFeatureInfo(String featureVersion) {
		this.featureVersion = featureVersion;
	}

	public String getFeatureVersion() {
		return featureVersion;
	}
}
