package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.util.Transformer;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Client-side counter record.
 * 
 */
public class SlipRecord {
	private String fuKeyName;
	private String luKeyName;
	private String randomKey;
	private TreeMap entries;
	private OrderedProductInfo matchedInfo;

	/**
	 * Count entries are stored under the prefix followed by the random key, e.g. "fu" plus "ab12"
	 * gives "fuab12".
	 */
	protected static final String fuPrefix = "fu";
	protected static final String luPrefix = "lu";

	/**
	 * Construct a new slip record.
	 * 
	 * @param entries Values in the record.
	 * @throws SanctException if the record has no random key.
	 */
	public SlipRecord(TreeMap entries) throws SanctException {
		this.entries = entries;
		// Requires an "rndkey" entry; without one the key names cannot be built, and the
		// constructor throws 7034.
		randomKey = getRandomKey();
		if (randomKey == null) {
			throw new SlipException(7034);
		} else {
			fuKeyName = fuPrefix + randomKey;
			luKeyName = luPrefix + randomKey;
		}
	}

	public SlipRecord(int productId, int productSku,
			long fuCount, long luCount,	long lastUpdate, String randomKey) throws SanctException {
		// The map is created before the null check, but the exception means no record is returned.
		entries = new TreeMap();
		if (randomKey == null) {
			throw new SlipException(7034);
		} else {
			this.randomKey = randomKey;
			fuKeyName = fuPrefix + this.randomKey;
			luKeyName = luPrefix + this.randomKey;
			entries.put("productid", Integer.toString(productId, 10));
			entries.put("productsku", Integer.toString(productSku, 10));
			entries.put(fuKeyName, Long.toString(fuCount, 10));
			entries.put(luKeyName, Long.toString(luCount, 10));
			entries.put("rndkey", randomKey);
			this.setLastUpdate(lastUpdate);
		}
	}

	public String getRandomKey() {
		String randomKey = null;
		if (entries != null) randomKey = (String) entries.get("rndkey");
		return randomKey;
	}

	public String getFuKeyName() { return fuKeyName; }

	public String getLuKeyName() { return luKeyName; }

	public int getProductId() {
		String productId = null;
		if (entries != null) productId = (String) entries.get("productid");
		return Transformer.parseInt(productId, 0);
	}

	public int getProductSku() {
		String productSku = null;
		if (entries != null) productSku = (String) entries.get("productsku");
		return Transformer.parseInt(productSku, 0);
	}

	protected final void setFuValue(long fuCount) {
		if (fuKeyName != null) {
			if (entries == null) entries = new TreeMap();
			entries.put(fuKeyName, Long.toString(fuCount));
		}
	}

	public long getFuValue() {
		long fuCount = 0;
		if (entries != null) {
			final String stringValue = (String) entries.get(fuKeyName);
			// A missing or unparsable count reads as 0.
			fuCount = Transformer.parseLong(stringValue, fuCount);
		}
		return fuCount;
	}

	protected final void setLastUpdate(long timeMillis) {
		if (entries == null) entries = new TreeMap();
		entries.put(
			"lastupdate", Long.toString(timeMillis));
	}

	public long getLastUpdate() {
		long lastUpdate = 0;
		if (entries != null) {
			final String stringValue = (String) entries.get("lastupdate");
			lastUpdate = Transformer.parseLong(stringValue, lastUpdate);
		}
		return lastUpdate;
	}

	protected final void setLuValue(long luCount) {
		if (luKeyName != null) {
			if (entries == null) entries = new TreeMap();
			entries.put(
				luKeyName, Long.toString(luCount));
		}
	}

	public long getLuValue() {
		long luCount = 0;
		if (entries != null) {
			luCount = Transformer.parseLong(
					(String) entries.get(luKeyName), luCount);
		}
		return luCount;
	}

	public void markExpired() {
		if (entries == null) entries = new TreeMap();
		entries.put("xprd", "Yes");
	}

	public String getExpiredFlag() {
		String result = null;
		if (entries != null) {
			result = (String) entries.get("xprd");
		}
		return result;
	}

	/**
	 * Return the number of entries in the record.
	 * 
	 * @return The number of entries.
	 */
	public int size() {
		if (entries != null)
			return entries.size();
		return 0;
	}

	/**
	 * Return an iterator for all keys in the record.
	 * 
	 * @return The keys.
	 */
	public Iterator getKeys() {
		if (entries != null) return entries.keySet().iterator();
		return null;
	}

	/**
	 * Get the value corresponding to the supplied key.
	 * 
	 * @param key Key.
	 * @return Value.
	 */
	public String getValue(String key) {
		if (entries != null) return (String) entries.get(key);
		return null;
	}

	protected final void matchRandomKey(OrderedProductInfo instance) {
		if (instance == null) return;
		// A key mismatch keeps any earlier match; use clearMatch to reset it.
		if (randomKey.equals(instance.getRandomKey())) {
			matchedInfo = instance;
		}
	}

	protected final void clearMatch() { matchedInfo = null; }

	protected final OrderedProductInfo getMatch() { return matchedInfo; }

	/**
	 * Supply a custom int record value. If a record entry with the supplied key
	 * exists, its value is overriden; otherwise, a new entry is created.
	 * 
	 * @param key Custom value key. Entries with keys prefixed "fu" and "lu" are
	 *   reserved for the respective counts only.
	 * @param value Custom value.
	 */
	public void putInt(String key, int value) {
		// Does nothing when there is no map. The fu and lu prefixes are reserved but not enforced
		// here.
		if (entries != null) entries.put(key, Integer.toString(value));
	}

	/**
	 * Supply a custom long record value. If a record entry with the supplied key
	 * exists, its value is overriden; otherwise, a new entry is created.
	 * 
	 * @param key Custom value key. Entries with keys prefixed "fu" and "lu" are
	 *   reserved for the respective counts only.
	 * @param value Custom value.
	 */
	public void putLong(String key, long value) {
		if (entries != null) entries.put(key, Long.toString(value));
	}

}
