package com.tormevo.sanctuary.lm.mgr;

import java.util.ResourceBundle;

/**
 * Texts of the license store, from the bundle com/tormevo/sanctuary/lm/mgr/messages.properties.
 */
public class Messages {

	/**
	 * Loaded once when the class initializes; a missing bundle makes that initialization fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.tormevo.sanctuary.lm.mgr.messages");

	private Messages() {
	}

	public static String getString(String key) {
		// A missing key throws MissingResourceException rather than returning null.
		return RESOURCE_BUNDLE.getString(key);
	}
}
