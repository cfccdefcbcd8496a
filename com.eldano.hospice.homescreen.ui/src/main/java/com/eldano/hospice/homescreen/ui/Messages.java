/*
 * Looks up localized strings in the messages resource bundle, which is loaded once when the class
 * initializes. A key missing from the bundle comes back wrapped in exclamation marks, so "Foo.bar"
 * yields "!Foo.bar!".
 */
package com.eldano.hospice.homescreen.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.eldano.hospice.homescreen.ui.messages";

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
