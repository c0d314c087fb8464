package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.util.Transformer;

import java.util.Properties;

/**
 * What is known of a license borrowed from a license server: who holds it, how it is borrowed and
 * for how long, and its first and last use. Kept beside the product's counters.
 */
public class Borrower {

	/**
	 * Numbers are kept as decimal strings under short keys, e.g. setLicenseId(7) stores "lid" =
	 * "7".
	 */
	private final Properties entries;

	public Borrower() {
		this(new Properties());
	}

	public Borrower(Properties entries) {
		this.entries = entries;
	}

	/**
	 * The stored values, as saved with the counters.
	 */
	public Properties getEntries() { return entries; }

	public long getFirstUsed() { return getLong("fu"); }

	public void setFirstUsed(long time) { putLong("fu", time); }

	public long getLastUsed() { return getLong("lu"); }

	public void setLastUsed(long time) { putLong("lu", time); }

	public void setCoUserName(String name) {
		// A null name removes the entry, because Properties rejects null values.
		if (name == null) entries.remove("user");
		else entries.setProperty("user", name);
	}

	public void setLicenseId(long id) { putLong("lid", id); }

	/**
	 * The int type is widened and stored like the other numbers.
	 */
	public void setBorrowingType(int type) { putLong("btype", type); }

	public void setBorrowingLimit(long limit) { putLong("blimit", limit); }

	/**
	 * The time the license may be used while borrowed, in milliseconds: the borrowing limit.
	 */
	public long getBorrowedTime() { return getLong("blimit"); }

	private long getLong(String key) {
		// Parsed through Transformer with 0 as the fallback value.
		return Transformer.parseLong(entries.getProperty(key), 0L);
	}

	private void putLong(String key, long value) {
		entries.setProperty(key, Long.toString(value));
	}
}
