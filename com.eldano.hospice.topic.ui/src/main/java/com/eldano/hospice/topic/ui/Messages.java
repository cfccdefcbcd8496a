/*
 * Looks up localized strings by key from one resource bundle, which is loaded once when the class
 * is initialized.
 */
package com.eldano.hospice.topic.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.eldano.hospice.topic.ui.messages";//$NON-NLS-1$
	
	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle( BUNDLE_NAME );
	
	private Messages() {
	}
	
	public static String getString( String key ) {
		try {
			return RESOURCE_BUNDLE.getString( key );
		}
		catch ( MissingResourceException e ) {
			// A missing key returns the key wrapped in exclamation marks instead of failing; for
			// example, "title" gives "!title!".
			return '!' + key + '!';
		}
	}
}
