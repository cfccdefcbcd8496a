package org.ifmc.qms.database.actions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the database actions, from the "messages" bundle of this package.
 */
public class Messages {
	private static final String BUNDLE_NAME = "org.ifmc.qms.database.actions.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
