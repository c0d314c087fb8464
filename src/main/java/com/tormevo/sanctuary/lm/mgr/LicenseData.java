package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;

import java.util.TreeMap;

/**
 * The client-side counter record of one product: first use, last use, last update and the
 * properties the subscription checks keep.
 */
public class LicenseData extends SlipRecord {

	public LicenseData(TreeMap entries) throws SanctException {
		super(entries);
	}

	/**
	 * bindLicenseData creates fresh records this way with zero first used, last used and last
	 * update times.
	 */
	public LicenseData(int productId, int productSku, long fu, long lu, long lastUpdate, String randomKey)
		throws SanctException {
		super(productId, productSku, fu, lu, lastUpdate, randomKey);
	}

	public long getFirstUsed() { return getFuValue(); }

	public void setFirstUsed(long time) { setFuValue(time); }

	public long getLastUsed() { return getLuValue(); }

	public void setLastUsed(long time) { setLuValue(time); }

	public long getLastUpdateTime() { return getLastUpdate(); }

	public void setLastUpdateTime(long time) { setLastUpdate(time); }

	/**
	 * Values are stored as longs and read back as text by getProperty, so callers parse them.
	 */
	public void setProperty(String key, long value) { putLong(key, value); }

	public String getProperty(String key) { return getValue(key); }

	/**
	 * Binds the record to the product it counts for.
	 */
	public void setProduct(OrderedProductInfo product) {
		// Any earlier product is released first, so a record is matched to at most one product at
		// a time.
		clearMatch();
		matchRandomKey(product);
	}

	public OrderedProductInfo getProduct() { return getMatch(); }

	/**
	 * Releases the product; the record stays in the store with its counts.
	 */
	public void unload() { clearMatch(); }
}
