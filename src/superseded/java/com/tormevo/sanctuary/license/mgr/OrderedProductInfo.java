/*
 * Wraps a product's license data held as two sorted string maps, a standard map and a custom map,
 * and derives term, trial, update and expiry facts by parsing the stored strings on every call.
 * Usage timestamps are written to both a LicenseBorrower and a ProductRecord when present, and
 * read back from the borrower first. getDaysLeft, getBorrowedMillisLeft and isClockReverted
 * compare those stamps with the system clock to detect a clock set back. bindRecord attaches or
 * creates the ProductRecord, and setLicenseUpdatePreference supplies the preferences that
 * isUpdateable and getUpdateNaggingInterval consult.
 */
package com.tormevo.sanctuary.license.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdatePreferences;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.util.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class OrderedProductInfo implements Product {

    private static final String LSERVER_STATUS_KEY = "bcs";

    private static final String ROLE_ID_KEY = "roleid", ROLE_LABEL_KEY = "rolelabel";

    protected static final String ENABLED_VALUE = "fu", DISABLED_VALUE = "lu";

    private LicenseBorrower borrower;

    private ProductRecord record;

    private NetworkedLicense license;

    /**
     * Starts true in the constructor; only syncLastUsed can clear it. While false, setLastUsed is
     * skipped unless the term type is 7, and getDaysLeft measures from the stored last time
     * instead of the clock.
     */
    private boolean started;

    /**
     * In-memory usage stamp in milliseconds. setLastUsed and getBorrowedMillisLeft only ever raise
     * it with Math.max, so it never moves backwards even if the clock does.
     */
    private long lastUsed;

    protected TreeMap standardAttributes;

    protected TreeMap customAttributes;

    private ILicenseUpdatePreferences updatePreferences;

    // result of the last nagging check done by isUpdateable(true)
    private boolean updateDue;

    /**
     * Null maps are replaced by empty ones, so the getters below never have to check the maps
     * themselves for null.
     */
    protected OrderedProductInfo(final TreeMap standard, final TreeMap custom) {
        if (standard != null) {
            this.standardAttributes = standard;
        } else {
            this.standardAttributes = new TreeMap();
        }
        if (custom != null) {
            this.customAttributes = custom;
        } else {
            this.customAttributes = new TreeMap();
        }
        this.started = true;
    }

    private int readStandardInt(final String standardKey) {
        return Transformer.parseInt((String) standardAttributes.get(standardKey));
    }

    private long readStandardLong(final String standardKey) {
        return Transformer.parseLong((String) standardAttributes.get(standardKey));
    }

    private String readStandardString(final String standardKey) {
        return (String) standardAttributes.get(standardKey);
    }

    private String readStandardLabel(final String stdKey) {
        return readStandardString(stdKey + "_label");
    }

    public String getTitle() {
        return readStandardString("title");
    }

    public String getProduct() {
        return readStandardString("product");
    }

    public String getVersion() {
        return readStandardString("version");
    }

    public String getSku() {
        return readStandardString("sku");
    }

    public int getProductId() {
        return readStandardInt("productid");
    }

    public String getProductIdLabel() {
        return readStandardLabel("productid");
    }

    public int getSkuId() {
        return readStandardInt("productsku");
    }

    /**
     * Falls back to the custom "altskulabel" value when the standard label is missing or blank,
     * and returns "" rather than null when both are absent.
     */
    public String getSkuLabel() {
        String skuLabel = readStandardLabel("productsku");
        if (skuLabel==null || skuLabel.trim().length()==0) {
            skuLabel = getAltSkuLabel();
        }
        return skuLabel == null ? "" : skuLabel;
    }

    public int getHostProductId() {
        return readStandardInt("hostpid");
    }

    public int getHostSkuId() {
        return readStandardInt("hostskuid");
    }

    public int getPlatformId() {
        return readStandardInt("platform");
    }

    public String getRandomKey() {
        return readStandardString("rndkey");
    }

    public String getPlatformName() {
        return readStandardLabel("platform");
    }

    public boolean isTerm() {
        return readStandardInt("termtype") > 0;
    }

    /**
     * Requires term type 1 and a trial value of exactly 0, so a trial with a fixed date is not
     * counted as exact-date.
     */
    public boolean isExactDate() {
        return readStandardInt("termtype") == 1 && readStandardInt("trial") == 0;
    }

    public boolean isTrial() {
        return readStandardInt("trial") > 0;
    }

    public boolean isActive() {
        return getBool(readStandardString("active"));
    }

    /**
     * Only a single-character "T" is true; null, "", "t" and "TRUE" all give false.
     */
    public static boolean getBool(final String boolValue) {
        return boolValue != null && boolValue.length() == 1 ? boolValue.charAt(0) == 'T' : false;
    }

    /**
     * Term type 0 means permanent and any positive type means a term, so a negative type is
     * neither permanent nor a term.
     */
    public boolean isPermanent() {
        return readStandardInt("termtype") == 0;
    }

    public int getTermTypeId() {
        return readStandardInt("termtype");
    }

    public String getTermTypeLabel() {
        return readStandardLabel("termtype");
    }

    public boolean isInternalOnly() {
        return readStandardInt("internaluse") > 0;
    }

    public boolean isUpgrade() {
        return readStandardInt("upgrade") > 0;
    }

    public boolean isUpdateable() {
        return isUpdateable(false);
    }

    /**
     * With calledByEud false, only eligibility is checked: a locked product, or an enterprise
     * product whose license reports error code 0, qualifies as long as preferences are set and it
     * is neither temporary nor trial. With calledByEud true, the method also decides whether
     * nagging is currently due and stores that result in updateDue.
     */
    public boolean isUpdateable(final boolean calledByEud) {
        boolean res = false;

        res = isLocked();
        // an Enterprise product with a license without error qualifies as well
        res |= (isEnterpriseInfo() && getLicense() != null && getLicense().getErrorCode() == 0);

        // check we have an update preference and this product is neither temporary nor trial
        res &= (updatePreferences != null && !isTemporary() && !isTrial());
        // The &= step means no earlier match helps once preferences are missing or the product is
        // temporary or a trial.
        if (!res) {
            return false;
        }
        if (!calledByEud) {
            return true;
        }

        // now check we have a currently due date
        long now = System.currentTimeMillis();
        long usageUpdateStart = getCustomAttributeLongValue("updatestart");
        // A missing or non-positive start date is treated as starting now, so only a start date in
        // the future makes the update not yet due.
        if (usageUpdateStart <= 0) {
            usageUpdateStart = now;
        }
        updateDue = usageUpdateStart > 0 && now >= usageUpdateStart;
        if (updateDue) {
            long nagInterval = getUpdateNaggingInterval();
            if (nagInterval <= 0) {
                updateDue = true;
                return updateDue;
            }

            // we have a nag interval and check if we have a last successful update date
            long lastRun = updatePreferences.getLastUpdate();
            if (lastRun > 0) {
                // nagging is needed if (and only if) the last successful update is
                // more than the nag interval ago
                updateDue = nagInterval + lastRun <= now;
            }
        }
        return updateDue;
    }

    public long getLastUpdateTime() {
        if (record != null) {
            return record.getLastUpdate();
        }
        return 0;
    }

    public void setLastUpdateTime(final long lastUpdate) {
        if (record != null) {
            record.setLastUpdate(lastUpdate);
        }
    }

    public void setLicenseUpdatePreference(final ILicenseUpdatePreferences prefs) {
        this.updatePreferences = prefs;
    }

    public int getUpdateTypeId() {
        return getCustomAttributeIntValue("utid");
    }

    public long getMaintenanceExpiration() {
        return getCustomAttributeLongValue("med");
    }

    public String getCurrentUpdateLevel() {
        return getCustomAttributeValue("updatelevel");
    }

    /**
     * The preferences take precedence; the custom "updatenagint" value is used only when no
     * preferences are set.
     */
    public long getUpdateNaggingInterval() {
        if (updatePreferences != null) {
            return updatePreferences.getUpdateLicenseCheckInterval();
        }
        return getCustomAttributeLongValue("updatenagint");
    }

    public boolean isNonCommercial() {
        // A beta product is always non-commercial, whatever its own "noncommercial" value says.
        if (isBeta()) {
            return true;
        }
        return readStandardInt("noncommercial") > 0;
    }

    public boolean isBeta() {
        return readStandardInt("beta") > 0;
    }

    public boolean isHostProduct() {
        int curProdId = getProductId();
        int curSkuId = getSkuId();

        int hostProdId = getHostProductId();
        int hostSkuId = getHostSkuId();

        // True only when both the product id and the SKU id match the host ids read from the
        // standard map.
        return (curProdId == hostProdId) && (curSkuId == hostSkuId);
    }

    public String getNonCommercialLabel() {
        return readStandardLabel("noncommercial");
    }

    public long getExpDays() {
        return readStandardLong("xpdays");
    }

    public long getExpDate() {
        return readStandardLong("xpdate");
    }

    public long getDateCreated() {
        String crd = getCustomAttributeValue("crd");
        return Transformer.parseLong(crd);
    }

    /**
     * Writes to every store that exists, while readStoredLastUsed reads only the borrower when one
     * is present.
     */
    private void persistLastUsed(final long value) {
        if (borrower != null) {
            borrower.setUsedValue(value);
        }
        if (record != null) {
            record.setLastUsed(value);
        }
    }

    private long readStoredLastUsed() {
        long lastUsed = 0;
        if (borrower != null) {
            lastUsed = borrower.getUsedValue();
        } else if (record != null) {
            lastUsed = record.getLastUsed();
        }
        return lastUsed;
    }

    private void persistLastTime(final long value) {
        if (borrower != null) {
            borrower.setExtraValue(value);
        }
        if (record != null) {
            record.setLastTime(value);
        }
    }

    /**
     * The stored last-used value is written only the first time (stored value 0 or less) unless
     * alwaysDoIt is set, so it keeps the first-use moment. The last-time value is rewritten on
     * every call and tracks the latest use. getDaysLeft relies on this pair.
     */
    public void setLastUsed(final boolean alwaysDoIt) {
        if (!started && getTermTypeId() != 7) {
            return;
        }
        lastUsed = Math.max(System.currentTimeMillis(), lastUsed);
        if (alwaysDoIt || readStoredLastUsed() <= 0) {
            persistLastUsed(lastUsed);
        }
        persistLastTime(lastUsed);
    }

    public void setLastUsed() {
        setLastUsed(false);
    }

    private long readStoredUsageTime() {
        long usageTime = 0;
        if (borrower != null) {
            usageTime = borrower.getExtraValue();
        } else if (record != null) {
            usageTime = record.getLastTime();
        }
        return usageTime;
    }

    public boolean isClockReverted() {
        return !isPlausibleTime(readStoredLastUsed(), readStoredUsageTime(), System.currentTimeMillis());
    }

    /**
     * Allows one day (86400000 ms) of slack. A stamp more than a day ahead of now, or a used time
     * more than a day after curTime, makes the times implausible. Zero or negative stamps count as
     * unset and are skipped. Example: now = T and usedTime = T + 2 days gives false.
     */
    private boolean isPlausibleTime(final long usedTime, final long curTime, final long now) {
        return !((usedTime > 0 && usedTime > now + 86400000L) || (curTime > 0 && curTime > now
                + 86400000L) || (usedTime > 0 && curTime > 0 && usedTime
                - 86400000L > curTime));
    }

    public int getDaysLeft() {
        // Any "xprd" value, such as one copied in by bindRecord, forces 0 days whatever the term
        // type.
        if (getCustomAttributeValue("xprd") != null) {
            return 0;
        }

        long now = System.currentTimeMillis();
        long lastTime = readStoredUsageTime();
        long currentTime = this.started ? now : lastTime;
        // Term types not handled by the switch, including permanent type 0, keep Integer.MAX_VALUE
        // as their answer.
        int daysLeft = Integer.MAX_VALUE;
        switch (getTermTypeId()) {
            case 1:
                if (!isPlausibleTime(getDateCreated(), lastTime, now)) {
                    // "clock is reverted";
                    return 0;
                }
                daysLeft = (int) ((getExpDate() - currentTime) / 86400000L);
                break;
            case 2:
            case 3:
                long lastUsed = readStoredLastUsed();
                if (lastUsed == 0) {
                    // Before first use the full term counts; "xpdays" holds the term length in
                    // milliseconds, and the division turns it into whole days.
                    daysLeft = (int) (getExpDays() / 86400000L);
                } else {
                    // check if this is a "clock reverted" case
                    if (!isPlausibleTime(lastUsed, lastTime, now)) {
                        // "clock is incorrect"
                        return 0;
                    }
                    // Example: a 30-day term (2592000000 ms) first used 10 days ago gives 20. The
                    // integer division truncates, so 19.5 days becomes 19, and a negative result
                    // is clamped to 0 on return.
                    daysLeft = (int) ((getExpDays() - currentTime + lastUsed) / 86400000L);
                }
                break;
            case 7:
                if (isEnterpriseInfoExactDate()) {
                    daysLeft = (int) ((getExpDate() - currentTime) / 86400000L);
                } else {
                    // Non-exact-date type 7 products count down the borrowed time instead of a
                    // calendar date.
                    daysLeft = (int) (getBorrowedMillisLeft() / 86400000L);
                }
                break;
        }
        return Math.max(0, daysLeft);
    }

    public LicenseBorrower getBorrower() {
        return (borrower);
    }

    public NetworkedLicense getLicense() {
        return (license);
    }

    public void setBorrower(final LicenseBorrower b) {
        borrower = b;
    }

    public void setLicense(final NetworkedLicense l) {
        license = l;
    }

    /**
     * Copies borrowing data from the given license into the existing borrower. It does nothing
     * when no borrower is set, but with a borrower present lic must be non-null.
     */
    public void changeBorrower(final NetworkedLicense lic) {
        if (borrower != null) {
            borrower.setUserName(lic.getCoUserName());
            borrower.setTimestamp(lic.getLicenseId());
            borrower.setCount(lic.getBorrowingType());
            borrower.setBaseValue(lic.getBorrowingLimit());
        }
    }

    /**
     * A given record is adopted only when its random key equals this product's "rndkey". Its
     * "xprd" date is then copied into the custom map, unless the standard map already has that
     * key. Otherwise a non-enterprise product gets a fresh zeroed record, while an enterprise
     * product keeps whatever record it already had, which may be null.
     */
    protected final void bindRecord(final ProductRecord record) throws SanctException {
        String guid = getRandomKey();
        if (record != null && guid != null && guid.equals(record.getRandomKey())) {
            this.record = record;
            String date = this.record.getXprdValue();
            if (date != null) {
                setCustomAttribute("xprd", date);
            }
        } else if (!isEnterpriseInfo()) {
            int prodId = getProductId();
            int skuId = getSkuId();
            this.record = new ProductRecord(prodId, skuId, 0, 0, 0, guid);
        }
        if (this.record != null) {
            this.record.bindProduct(this);
        }
    }

    protected ProductRecord getRecord() {
        return this.record;
    }

    /**
     * Returns the remaining borrow time in ms: the limit minus the time between the stored
     * last-used stamp and the latest known time. Example: a 7-day limit, last used at day 0 and
     * now day 3 leaves 4 days. It also raises the in-memory lastUsed to now.
     */
    public long getBorrowedMillisLeft() {
        if ((borrower == null) || (getTermTypeId() != 7)) {
            return 0;
        }

        long borrowedLimit = borrower.getBaseValue();
        if (borrowedLimit == 0) {
            return 0;
        }

        long now = System.currentTimeMillis();
        long lastUsed = readStoredLastUsed();
        if (!isPlausibleTime(lastUsed, readStoredUsageTime(), now)) {
            // "clock reverted"
            return 0;
        }
        lastUsed = Math.max(0, lastUsed);
        this.lastUsed = Math.max(now, this.lastUsed);
        long lastTime = Math.max(this.lastUsed, readStoredUsageTime());

        // With a non-zero server status and license type 1, both stamps are zeroed, so the full
        // limit is returned.
        if (getLserverStatus() != 0 && getLicenseType() == 1) {
            lastUsed = 0;
            lastTime = 0;
        }

        return Math.max(0, borrowedLimit - (lastTime - lastUsed));
    }

    boolean isTransient() {
        return readStandardInt("tnst") > 0;
    }

    /**
     * Written into the standard map, which also makes setCustomAttribute ignore a "tnst" key from
     * then on.
     */
    public void setTransient(final boolean transiency) {
        standardAttributes.put("tnst", transiency ? "1" : "0");
    }

    public int getLserverStatus() {
        return Transformer.parseInt(
                                     getCustomAttributeValue(LSERVER_STATUS_KEY),
                                     0);
    }

    /**
     * Goes through setCustomAttribute, so it has no effect if the standard map holds the same key.
     */
    public void setLserverStatus(final int value) {
        setCustomAttribute(LSERVER_STATUS_KEY, Integer.toString(value));
    }

    public int getLserverType() { // styp: 0 = Belise, 1 = FLEXlm, -1 = none
        return Transformer.parseInt(getCustomAttributeValue("styp"), -1);
    }

    public boolean isLocked() {
        return Transformer.parseInt(getCustomAttributeValue("locflag")) == 1;
    }

    public boolean isAddOnInfo() {
        return Transformer.parseInt(getCustomAttributeValue("addon")) > 0;
    }

    public boolean isBeliseInfo() {
        return getLserverType() == 0;
    }

    public boolean isFlexlmInfo() {
        return getLserverType() == 1;
    }

    public boolean isEnterpriseInfo() {
        // Any server type other than -1 counts as enterprise, including an absent "styp" value,
        // for which parseInt is given -1 as its fallback.
        return getLserverType() != -1;
    }

    public int getLicenseType() {
        return Transformer.parseInt(getCustomAttributeValue("ltyp"), -1);
    }

    public int getPoolVersion() {
        return Transformer.parseInt(getCustomAttributeValue("pver"), 0);
    }

    String getBoundSerial() {
        return getCustomAttributeValue("bsn");
    }

    public int getDeploymentType() {
        return Transformer.parseInt(getCustomAttributeValue("dploy"), 0);
    }

    public String getAltProductLabel() {
        return getCustomAttributeValue("altlabel");
    }

    public String getAltSkuLabel() {
        return getCustomAttributeValue("altskulabel");
    }

    /**
     * Loads the in-memory stamp from the stored last time, not from the stored last-used value.
     */
    void syncLastUsed() {
        lastUsed = readStoredUsageTime();
        // false if the stored time lies more than one day ahead of the clock
        started = System.currentTimeMillis() + 86400000L > lastUsed;
    }

    public boolean isTemporary() { // templicense
        return readStandardInt("templicense") > 0;
    }

    public boolean isNaggy() { // naggy
        return readStandardInt("naggy") > 0;
    }

    public boolean isEnabled() { // nbld
        String disbld = getCustomAttributeValue("nbld");
        // A missing value counts as enabled; any stored value other than ENABLED_VALUE counts as
        // disabled.
        return disbld == null || disbld.equals(ENABLED_VALUE);
    }

    public void setEnabled(final boolean flag) { // nbld
        setCustomAttribute("nbld", flag ? ENABLED_VALUE : DISABLED_VALUE);
    }

    public boolean isExportable() {
        return readStandardInt("exportable") > 0;
    }

    public String getSerialNo() {
        return readStandardString("serialno");
    }

    public String getKey() {
        return readStandardString("key");
    }

    public SerialNumber getSerial() {
        // Any Throwable raised while building the Serial, including from a null or malformed
        // number, yields null instead.
        try {
            return new Serial(getSerialNo());
        } catch (final Throwable throwable) {
            return null;
        }
    }

    public String getStandardAttributeValue(final String key) {
        return (String) standardAttributes.get(key);
    }

    public String getCustomAttributeValue(final String key) {
        return (String) customAttributes.get(key);
    }

    public int getCustomAttributeIntValue(final String key) {
        return Transformer.parseInt((String) customAttributes.get(key));
    }

    public long getCustomAttributeLongValue(final String key) {
        return Transformer.parseLong((String) customAttributes.get(key));
    }

    Iterator standardKeyIterator() {
        return standardAttributes.keySet().iterator();
    }

    Iterator customKeyIterator() {
        return customAttributes.keySet().iterator();
    }

    public int getStandardSize() {
        return standardAttributes.size();
    }

    public int getCustomSize() {
        return customAttributes.size();
    }

    /**
     * Returns the live map, not a copy; changes made through it bypass the standard-key check in
     * setCustomAttribute.
     */
    public TreeMap getCustomMap() {
        return customAttributes;
    }

    public TreeMap getStandardMap() {
        return standardAttributes;
    }

    public String[] getStandardKeys() {
        return (String[]) (standardAttributes.keySet().toArray(new String[0]));
    }

    public String[] getCustomKeys() {
        return (String[]) (customAttributes.keySet().toArray(new String[0]));
    }

    /**
     * A null or empty prefix returns every key. Matches keep the TreeMap's sorted key order.
     */
    public String[] getCustomKeys(final String prefix) {
        final String[] array = getCustomKeys();
        if ((prefix == null) || ("".equals(prefix))) {
            return array;
        }

        final Collection c = new ArrayList();
        for (int i = 0; i < array.length; i++) {
            final String next = array[i];
            if (next.startsWith(prefix)) {
                c.add(next);
            }
        }

        final String[] narrowed = (String[]) (c.toArray(new String[c.size()]));
        return narrowed;
    }

    /**
     * Standard attributes take precedence: a key already in the standard map cannot be set or
     * removed here. A null or empty value removes an existing custom entry.
     */
    public void setCustomAttribute(final String key, final String value) {
        if (standardAttributes.containsKey(key)) {
            return;
        }
        if ((value == null || value.length() == 0) && customAttributes.containsKey(key)) {
            customAttributes.remove(key);
        } else {
            customAttributes.put(key, value);
        }
    }

    /**
     * Requires equal standard map sizes and an equal, non-null value in that for each of this
     * product's keys. Together these mean both key sets are the same.
     */
    public boolean descendantOf(final Product that) {
        final String[] keys = that.getStandardKeys();
        if (getStandardSize() != keys.length) {
            return false;
        }
        for (final Iterator i = standardKeyIterator(); i.hasNext();) {
            final String key = (String) i.next();
            final String value = that.getStandardAttributeValue(key);
            if (value == null || !getStandardAttributeValue(key).equals(value)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Products with the same product id share a hash code, whatever their other attributes.
        return getProductId();
    }

    public boolean isEnterpriseInfoExactDate() {
        if (!isEnterpriseInfo()) {
            return false;
        }

        // An enterprise product is exact-date when it has a standard "xpdate" value; getDaysLeft
        // then counts down to that date for term type 7.
        return getStandardAttributeValue("xpdate") != null;
    }

}
