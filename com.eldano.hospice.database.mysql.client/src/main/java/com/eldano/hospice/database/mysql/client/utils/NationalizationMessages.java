package com.eldano.hospice.database.mysql.client.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.ifmc.qms.util.LogUtils;

/**
 * Class to get the descriptive text of an internationalized key.
 */
public class NationalizationMessages {
    private static final String BUNDLE_NAME = "com.eldano.hospice.database.mysql.client.utils.messages"; //$NON-NLS-1$

    /**
     * Loaded once on class initialisation; if the bundle is missing, the first use of this class
     * fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE
            = ResourceBundle.getBundle(BUNDLE_NAME);

    private NationalizationMessages() {
    }

    /**
     * Returns the value of the input key based on nationalization configurations.
     * @param key identifier for the desired text in the properties file
     * @return the message corresponding to the input key from the messages bundle,
     *         or the key wrapped in '!' if no value can be found
     */
    public static String getString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (Exception exception) {
            LogUtils.
                    log(MessageFormat.
                                    format("Unable to find value for key {0}", key),
                            NationalizationMessages.class.getPackage().getName(), exception);
            return '!' + key + '!';
        }
    }

}
