package com.tormevo.sanctuary.lm.util;

import java.util.ResourceBundle;

/**
 * Labels of the license dialogs, from the bundle com/tormevo/sanctuary/lm/util/messages.properties.
 */
public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.tormevo.sanctuary.lm.util.messages");

    /**
     * Private, so the class is used only through its static getString.
     */
    private Messages() {
    }

    public static String getString(String key) {
        // Throws MissingResourceException when the key is absent from the bundle.
        return RESOURCE_BUNDLE.getString(key);
    }
}
