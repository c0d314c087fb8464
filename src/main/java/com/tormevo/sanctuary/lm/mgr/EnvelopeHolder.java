package com.tormevo.sanctuary.lm.mgr;

import java.util.TreeMap;

/**
 * Holds the envelope of a license file: the properties that stand before its products.
 */
@SuppressWarnings("unchecked")
public class EnvelopeHolder {

	/**
	 * Keys are kept in sorted order, and values are read back as strings.
	 */
	protected TreeMap envelope = new TreeMap();

	/**
	 * @return the value stored under the key, or null
	 */
	public String getEnvelopeEntry(String key) {
		// A missing key returns null, and a stored value that is not a String throws
		// ClassCastException.
		return (String) envelope.get(key);
	}
}
