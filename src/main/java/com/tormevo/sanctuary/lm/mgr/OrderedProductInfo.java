package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdatePreferences;
import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.util.Transformer;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Product dto.
 * This class maintains Product information.
 */
public class OrderedProductInfo implements Product {
    // values
    protected static final String enabledValue = "fu";
    protected static final String disabledValue = "lu";

    // UDK property keys
    private static final String lserverStatusKey = "bcs";

    private static final long millisPerDay = 1000 * 60 * 60 * 24L;

    private Borrower borrower;
    private LicenseData licenseData;
    private NetworkedLicense license;
    private boolean clockValid;
    private long lastUsedMillis;

    // Name/Value maps
    protected TreeMap standardMap;
    protected TreeMap customMap;

    // license preference
    private ILicenseUpdatePreferences licensePreference;

    // due to update nagging flag
    private boolean updateDue;

    // the platform time counter
    private volatile long chronometer;

    // package info
    private LicensePackage ownerPackage;

    private static final int defaultRenewalDays = 3;
    private static final int fourWeekDays = 28;

    private static final long dayLength = 86400000;
    private static final long zeroValue = 0l;

    protected OrderedProductInfo(TreeMap stdMap, TreeMap userMap) {
        if (null != stdMap) this.standardMap = stdMap;
        else standardMap = new TreeMap();
        if (null != userMap) this.customMap = userMap;
        else customMap = new TreeMap();

        // initially assume the system clock is right
        clockValid = true;
        chronometer = System.currentTimeMillis();
    }

    public void updateChronometer(long time) {
        chronometer += time;
    }

    private int getStandardIntValue(String key) {
        return Transformer.parseInt((String)standardMap.get(key));
    }

    private long getStandardLongValue(String key) {
        return Transformer.parseLong((String)standardMap.get(key));
    }

    private String getStandardString(String key) {
        return (String)standardMap.get(key);
    }

    private String getStandardLabel(String key) {
        return getStandardString(key + "_label");
    }

    /**
     * Gets the displayable title string.
     *
     * @return Product.title
     */
    public String getTitle() {
        return getStandardString("title");
    }

    /**
     * Gets the product.
     *
     * @return Product name
     */
    @Override
    public String getProduct() {
        return getStandardString("product");
    }

    /**
     * Gets the version for the product
     *
     * @return Product version
     */
    @Override
    public String getVersion() {
        return getStandardString("version");
    }

    /**
     * Gets SKU as a string value.
     *
     * @return Value of Sku column
     */
    @Override
    public String getSku() {
        return getStandardString("sku");
    }

    /**
     * Gets the ProductID.
     *
     * @return Product Product ID
     */
    @Override
    public int getProductId() {
        return getStandardIntValue("productid");
    }

    /**
     * Gets the ProductID's label String.
     *
     * @return Product ID label String
     */
    @Override
    public String getProductIdLabel() {
        return getStandardLabel("productid");
    }

    /**
     * Gets the SKU ID.
     *
     * @return ID of SKU column
     */
    @Override
    public int getSkuId() {
        return getStandardIntValue("productsku");
    }

    /**
     * Gets the SKU label.
     *
     * @return Product SKU label String
     */
    @Override
    public String getSkuLabel() {
        String label = getStandardLabel("productsku");
        // An empty or blank SKU label falls back to the alternate label, and a missing one becomes
        // an empty string.
        if (label == null || label.trim().length() == 0)
            label = getAltSkuLabel();
        return (label == null ? "" : label);
    }

    /**
     * Gets Product ID of underlying host inbuilt product
     *
     * @return Product Underlying product ID
     */
    @Override
    public int getHostProductId() {
        return getStandardIntValue("hostpid");
    }

    /**
     * Gets SKU ID of underlying host inbuilt product
     *
     * @return SKU Underlying SKU ID
     */
    @Override
    public int getHostSkuId() {
        return getStandardIntValue("hostskuid");
    }

    /**
     * Gets the ID of platform, on which product is installed.
     *
     * @return Platform ID of host platform
     */
    @Override
    public int getPlatformId() {
        return getStandardIntValue("platform");
    }

    /**
     * Gets the random companion key used to verify the supplied serial number
     *
     * @return Random String
     */
    @Override
    public String getRandomKey() {
        return getStandardString("rndkey");
    }

    /**
     * Gets Platform name.
     *
     * @return Name of the host platform
     */
    @Override
    public String getPlatformName() {
        return getStandardLabel("platform");
    }

    //* Permanent and Term licenses

    /**
     * Whether a Product is term or not.
     *
     * @return True for a term Product, false for a permanent Product
     */
    @Override
    public boolean isTerm() {
        return (getStandardIntValue("termtype") > 0);
    }

    /**
     * Is the product a "exact date" term?
     *
     * @return True if the Product is "exact date' and not a trial.
     */
    @Override
    public boolean isExactDate() {
        // Term type 1 marks an exact-date term; a trial of that type is not treated as exact date.
        return (getStandardIntValue("termtype") == 1
                && getStandardIntValue("trial") == 0);
    }

    /**
     * Is the Product trial?
     *
     * @return True if Product is trial.
     */
    @Override
    public boolean isTrial() {
        return getStandardIntValue("trial") > 0;
    }

    /**
     * return true if the product is active.
     */
    public boolean isActive() {
        return getBool(getStandardString("active"));
    }

    /**
     * Returs T/F value
     *
     * @param val String which is "T" or "F"
     * @return true/false
     */
    public static boolean getBool(String val) {
        // return true if valString is T else false
        if (val != null && val.length() == 1 && val.charAt(0) == 'T') // T or F
            return true;
        else
            return false;
    }

    /**
     * Whether a Product is permanent
     *
     * @return True for permanent license, False otherwise
     */
    @Override
    public boolean isPermanent() {
        return (getStandardIntValue("termtype") == 0);
    }

    /**
     * Gets the termtype id for the Product.
     *
     * @return Product Id of the term column
     */
    @Override
    public int getTermTypeId() {
        return getStandardIntValue("termtype");
    }

    /**
     * Get label the identifies the termtype
     *
     * @return Term type label
     */
    @Override
    public String getTermTypeLabel() {
        return getStandardLabel("termtype");
    }

    /**
     * Indicates if license should only be used
     * internally or usage rights are available with
     * software usage
     *
     * @return Internal flag
     */
    public boolean isInternalOnly() {
        return (getStandardIntValue("internaluse") > 0);
    }

    /**
     * Is the product an upgrade to the user's existing product
     *
     * @return Upgrade flag
     */
    public boolean isUpgrade() {
        return (getStandardIntValue("upgrade") > 0);
    }


    /**
     * Updateable flag
     *
     * @return Update flag
     */
    @Override
    public boolean isUpdateable() {
        return isUpdateable(false);
    }

    /**
     * Updateable flag, optionally checking whether an update is due
     */
    public boolean isUpdateable(boolean dueCheck) {
        // check products that are locked
        boolean ok = isLocked() || (isEnterpriseInfo()
                                    && (null != getLicense()
                                        && getLicense().getErrorCode() == 0));

        // check preference; should not be temporary and should not be trial
        if ((null != licensePreference)
            && !isTemporary() && !isTrial() && ok) {
            // select wizard check due to update?
            if (dueCheck) {
                long now = System.currentTimeMillis();
                // check for a update start date on the product
                long startDate = getCustomAttributeLongValue("updatestart");

                // there is no update start date on the product, use now
                if (startDate <= 0) startDate = now;

                updateDue = (startDate > 0 && now >= startDate);
                if (updateDue) {
                    // now check off due to nagging
                    long interval = getUpdateNaggingInterval();

                    // no nagging so it is always due
                    if (interval <= 0) updateDue = true;
                    else {
                        // get the last update from the preference
                        long lastUpdate = licensePreference.getLastUpdate();

                        // due to
                        if (lastUpdate > 0) {
                            // the last update + the interval should have
                            // already occurred for the license to be
                            // eligible for update
                            updateDue = ((lastUpdate + interval) <= now);
                        }
                    }
                }

                return updateDue;
            }

            // Without dueCheck, an eligible product is updateable whether or not an update is due,
            // and updateDue keeps its previous value.
            return true;
        }

        return false;
    }

    /**
     * Get the last update time. If there is no
     * license data, 0 is returned
     */
    public long getLastUpdateTime() {
        if (null != licenseData) {
            return licenseData.getLastUpdateTime();
        }

        return 0l;
    }

    /**
     * Stores the last update time in the license data
     */
    @Override
    public void setLastUpdateTime(long time) {
        // update the datastore with verification
        if (null != licenseData) licenseData.setLastUpdateTime(time);
    }

    /**
     * Sets the preference.
     *
     * @param pref Preference
     */
    public void setLicenseUpdatePreference(ILicenseUpdatePreferences pref) {
        licensePreference = pref;
    }

    /**
     * Update type
     *
     * @return The update type id (utid)
     */
    public int getUpdateTypeId() {
        return getCustomAttributeIntValue("utid");
    }

    /**
     * Maintenance expiration date
     *
     * @return The expiration date of maintenance
     */
    @Override
    public long getMaintenanceExpiration() {
        return getCustomAttributeLongValue("med");
    }

    /**
     * Current update level
     *
     * @return Update level
     */
    @Override
    public String getCurrentUpdateLevel() {
        return getCustomAttributeValue("updatelevel");
    }

    /**
     * Returns the update interval period
     *
     * @return Update nagging interval in milliseconds
     */
    public long getUpdateNaggingInterval() {
        // check the preference and take that over the license
        if (null != licensePreference)
            return licensePreference.getUpdateLicenseCheckInterval();

        // get from license
        return getCustomAttributeLongValue("updatenagint");
    }
    //* eSlip variables


    /**
     * Checks if product was ordered via eSlip
     *
     * @return true if product was ordered via eSlip
     */
    @Override
    public boolean isESlip() {

        return (getStandardIntValue("silent_activation") > 0);
    }

    /**
     * Gets the number of days to wait before renewing eSlip product
     *
     * @return Number of days to wait before renewing
     */
    @Override
    public int getESlipRenewalDays() {
        return (Transformer.parseInt(getCustomAttributeValue("eSlipRenewalDays"),
                                     defaultRenewalDays));
    }


    /**
     * Gets the number of milliseconds to wait before renewing eSlip product.
     *
     * @return Number of milliseconds to wait before renewing eSlip product
     */
    public long getESlipRenewalInterval() {
        return (Transformer.parseLong(getCustomAttributeValue("eSlipRenewalInterval"),
                                      dayLength));
    }


    /**
     * Checks whether the active serial desc from the
     * same product id/sku id
     */
    public boolean serialDescendantOf(OrderedProductInfo desc) {
        // first check the product/sku is the same
        if (getProductId() != desc.getProductId() ||
            getSkuId() != desc.getSkuId()) return false;

        // check serial
        String sn = desc.getSerialNo();
        String _sn = getSerialNo();
        if (sn == null || _sn == null || !sn.equals(_sn))
            return false;

        // a non temporary should be preferable
        if (desc.isTemporary() != isTemporary())
            return desc.isTemporary();

        // of course the latest expiration date
        long diff = getExpDate() - desc.getExpDate();
        // With equal expiration dates, a strictly later creation date decides; equal creation
        // dates return false.
        if (0L == diff) {
            // or the latest creation date
            return getDateCreated() > desc.getDateCreated();
        }
        else {
            return (diff > 0);
        }
    }

    /**
     * Whether a Product is non-commercial or not
     *
     * @return True for a non-commercial product, false for a commercial
     *         product
     */
    public boolean isNonCommercial() {
        if (isBeta()) return true;

        return (getStandardIntValue("noncommercial") > 0);
    }

    /**
     * Whether a Product is beta or not
     *
     * @return True for a beta prod, false otherwise
     */
    public boolean isBeta() {
        return (getStandardIntValue("beta") > 0);
    }

    /**
     * Whether the product and sku match the host product and sku
     */
    public boolean isHostProduct() {
        int pid = getProductId();
        int sku = getSkuId();
        int hostpid = getHostProductId();
        int hostsku = getHostSkuId();
        if (pid == hostpid && sku == hostsku)
            return true;

        return false;
    }

    /**
     * Label for non-commercial term for a product
     *
     * @return Non-comercial rights label
     */
    @Override
    public String getNonCommercialLabel() {
        return getStandardLabel("noncommercial");
    }

    /**
     * Term length of the product in milliseconds
     *
     * @return Term length
     */
    public long getExpDays() {
        return getStandardLongValue("xpdays");
    }

    /**
     * Expiration date of the product, given in number
     * of milliseconds since the Epoch
     *
     * @return Expiration date, in milliseconds since Epoch
     */
    public long getExpDate() {
        return getStandardLongValue("xpdate");
    }

    /**
     * Date and time when a product was created
     *
     * @return Date and time of creation of product, milliseconds since Epoch
     */
    @Override
    public long getDateCreated() {
        return Transformer.parseLong(getCustomAttributeValue("crd"));
    }

    /**
     * Stores the first used time in the borrower and the license data
     */
    private void propagateLastUsed(long lastUsed) {
        // borrower
        if (null != borrower)
            borrower.setFirstUsed(lastUsed);

        // license data
        if (null != licenseData)
            licenseData.setFirstUsed(lastUsed);
    }

    /**
     * Get the first used date
     *
     * @return First use of product, milliseconds since Epoch
     */
    @Override
    public long getFirstUsed() {
        long firstUsed = 0l;

        // borrower
        if (null != borrower) firstUsed = borrower.getFirstUsed();
        // license data
        else if (null != licenseData) firstUsed = licenseData.getFirstUsed();

        return firstUsed;
    }

    /**
     * Stores the last used time in the borrower and the license data
     */
    private void storeLastUsed(long lastUsed) {
        // borrower
        if (null != borrower) borrower.setLastUsed(lastUsed);
        // license data
        if (null != licenseData) licenseData.setLastUsed(lastUsed);
    }

    /**
     * Updates the last used date, and the first used date when forced
     * or not yet set.
     */
    @Override
    public void setLastUsed(boolean updateAll) {
        long now = System.currentTimeMillis();

        // if the time has reverted then apply the system uptime to the
        // last date
        if (now < lastUsedMillis) {
            // When the system clock has gone backwards, the last used time is advanced by the JVM
            // uptime instead of being moved back, so usage time never decreases.
            long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
            lastUsedMillis = lastUsedMillis + uptime;
        }
        else {
            lastUsedMillis = now;
        }

        // the platform will change the system clock, but not the times. If
        // the chronometer is ahead, use it as the last used time
        if (lastUsedMillis < chronometer) {
            lastUsedMillis = chronometer;
        }

        // Store first used when forced, or when not yet set for a non temporary product
        if (updateAll || (!isTemporary() && getFirstUsed() <= 0l)) {
            propagateLastUsed(lastUsedMillis);
        }

        // only update lu if it has been used
        if (!isTemporary() || getFirstUsed() > 0) {
            storeLastUsed(lastUsedMillis);
        }
    }

    /**
     * Set the last used date
     */
    public void setLastUsed() {
        setLastUsed(false);
    }

    /**
     * Returns the last used date
     *
     * @return Last day of use, milliseconds since Epoch
     */
    private long getLastUsedTime() {
        long lastUsed = 0l;

        // borrower
        if (null != borrower) lastUsed = borrower.getLastUsed();
        // license data
        else if (null != licenseData) lastUsed = licenseData.getLastUsed();

        return lastUsed;
    }

    /**
     * Whether the first and last used times are inconsistent with the clock
     */
    public boolean isClockReverted() {
        return !isTimeConsistent(getFirstUsed(), getLastUsedTime(),
                                 System.currentTimeMillis());
    }

    /**
     * Checks the first and last used times against the given time
     */
    private boolean isTimeConsistent(long fu, long lu, long now) {
        // first used should not be in the future. We adda day to compensate
        // for the timezone and normal increments
        if (fu > 0 && fu > (now + millisPerDay)) return false;

        // last used should not be in the future. We add a day to comp
        // for the timezone and normal increments
        if (lu > 0 && lu > (now + millisPerDay)) return false;

        // first and last used should be non-zero and first should be
        // less than last. We subtract a day to comp for the timezone
        // and normal increasing values.
        if (fu > 0 && lu > 0 && (fu - millisPerDay) > lu) return false;

        return true;
    }

    /**
     * Return the days left in a term based license
     *
     * @return Remaining days before requires reregistration/extension
     */
    @Override
    public int getDaysLeft() {
        // The days are computed for products that are not temporary, trial or exact-date, or for
        // any product without the "xprd" attribute; a temporary, trial or exact-date product
        // carrying "xprd" falls through and always returns 0.
        if (!(isTemporary() || isTrial() || isExactDate())
            || null == getCustomAttributeValue("xprd")) {

            long now = System.currentTimeMillis();
            long lu = getLastUsedTime();

            // always evaluate based on now if there is no system clock
            // issue otherwise a reversion to an earlier time will still
            // allow the product to be used
            long checkTime = (clockValid ? now : lu);
            // Unknown term types set -1 below, which Math.max turns into 0 days left.
            int daysLeft = Integer.MAX_VALUE;

            switch (getTermTypeId()) {
                case 0: // Permanent
                    daysLeft = Integer.MAX_VALUE;
                    break;

                case 1: // Exact Date
                    // check that the products date created is between the last used
                    // date and the given now so that the system cannot be false timed
                    // forward
                    if (!isTimeConsistent(getDateCreated(), lu, now))
                        // mark as expired and return no days left
                    {
                        // Recording "xprd" makes later calls on a temporary, trial or exact-date
                        // product return 0 without recomputing, so a detected clock inconsistency
                        // keeps the product expired.
                        setCustomAttribute("xprd", "Yes");
                        return 0;
                    }

                    long d = getExpDate();
                    Calendar expDate = Calendar.getInstance();
                    if (d > 0) {
                        // A non-zero expiration is pushed one day forward and then to 23:59:59.999
                        // local time, so the product stays usable through the whole day after the
                        // stored date. A zero expiration skips this and leaves d at 0, giving zero
                        // days left.
                        expDate.setTimeInMillis(getExpDate() + millisPerDay);
                        expDate.set(Calendar.HOUR_OF_DAY, 23);
                        expDate.set(Calendar.MINUTE, 59);
                        expDate.set(Calendar.SECOND, 59);
                        expDate.set(Calendar.MILLISECOND, 999);
                        d = expDate.getTimeInMillis();
                    }

                    // Integer division truncates toward zero, so a partial day left counts as zero
                    // days; a negative result is clamped to zero by the Math.max on return.
                    daysLeft = (int)((d - checkTime) / millisPerDay);
                    break;

                case 2: // term counted from the first use
                case 3:
                    long fu = getFirstUsed();
                    // the product has never been used therefore
                    // return the total number of days
                    if (fu == 0l) {
                        // An unused term product reports its full term; subtracting one
                        // millisecond keeps an exact whole-day term from rounding up, e.g. 30 days
                        // of millis minus 1 gives 29 once truncated.
                        daysLeft = (int)((getExpDays() - 1l) / millisPerDay);
                    }
                    else {
                        // check that the first used date is between the last used
                        // date and the given now so that the system cannot be false
                        // timed forward
                        if (!isTimeConsistent(fu, lu, now))
                            // mark as expired and return no days left
                        {
                            setCustomAttribute("xprd", "Yes");
                            return 0;
                        }

                        // Days left equals the term minus the time elapsed since first use; e.g. a
                        // 30-day term first used 10.5 days before checkTime gives (30 - 10.5) days
                        // truncated to 19.
                        daysLeft = (int)((getExpDays() - 1l
                                          - checkTime + fu) / millisPerDay);
                    }

                    break;

                case 7: // borrowed time
                    // exact date time only
                    if (isEnterpriseInfoExactDate()) {
                        long expDays = getExpDate();
                        // Unlike the other term types this rounds to the nearest day rather than
                        // truncating, so 1.6 days left reports 2.
                        daysLeft = (int)(Math.round(
                            (double)(expDays - checkTime) / (double)millisPerDay));
                    }
                    else
                        daysLeft = Integer.MAX_VALUE;

                    break;

                default:
                    daysLeft = -1;
                    break;
            }

            return Math.max(0, daysLeft);
        }

        // must have the expired property set
        return 0;
    }

    /**
     * Borrow info
     *
     * @return Borrower
     */
    public Borrower getBorrower() {
        return borrower;
    }

    /**
     * Get the license set on this descriptor
     *
     * @return License for this Product instance
     */
    @Override
    public NetworkedLicense getLicense() {
        return license;
    }

    /**
     * Sets BorrowInfo object for the Product.
     *
     * @param borrower License borrow information
     */
    public void setBorrower(Borrower borrower) {
        this.borrower = borrower;
    }

    /**
     * Bind the license to this product instance
     */
    @Override
    public void setLicense(NetworkedLicense lic) {
        license = lic;
    }

    /**
     * Changes the borrower
     */
    public void changeBorrower(NetworkedLicense lic) {
        if (borrower != null) {
            borrower.setCoUserName(lic.getCoUserName());
            borrower.setLicenseId(lic.getLicenseId());
            borrower.setBorrowingType(lic.getBorrowingType());
            borrower.setBorrowingLimit(lic.getBorrowingLimit());
        }
    }

    /**
     * Sets the license data
     */
    protected final void bindLicenseData(LicenseData data)
        throws SanctException {

        // get the random key
        String rk = getRandomKey();
        // License data is bound only when its random key matches this product's key. Otherwise a
        // fresh record with zeroed counters is created for non-enterprise products, while
        // enterprise products keep any previously bound data.
        if (data != null && rk != null
            && rk.equals(data.getRandomKey())) {
            this.licenseData = data;
            // A stored expired flag is copied into the custom attributes, so getDaysLeft keeps
            // reporting the expiry it recorded.
            String expirationRequired = licenseData.getExpiredFlag();
            if (expirationRequired != null)
                setCustomAttribute("xprd", expirationRequired);
        }
        else if (!isEnterpriseInfo()) {
            // create a new one
            int pid = getProductId();
            int sku = getSkuId();
            this.licenseData = new LicenseData(pid, sku, 0, 0, 0, rk);
        }
        if(null != licenseData)
            licenseData.setProduct(this);
    }

    /**
     * Retrieve license data
     */
    protected LicenseData getLicenseData() {
        return licenseData;
    }

    /**
     * Determines the number of millis yet
     * to be used attached to a Network Named underlying lic
     *
     * @return Borrowed time left, in milliseconds
     */
    @Override
    public long getBorrowedMillisLeft() {
        long millisLeft = 0l;

        // time tracking enterprise
        if (null != borrower && getTermTypeId() == 7) {
            long bt = borrower.getBorrowedTime();
            millisLeft = bt;
            // A zero borrowed time returns at once, before any clock checks.
            if (0l == millisLeft) return millisLeft;

            long orgMillisLeft = millisLeft;

            long now = System.currentTimeMillis();
            long fu = getFirstUsed();
            long lu = getLastUsedTime();

            // check if valid first used date
            if (!isTimeConsistent(fu, lu, now)) {
                millisLeft = 0l;
                return millisLeft;
            }

            // first used cannot be negative
            if (fu < 0l) fu = 0l;
            // pick biggest
            if (now > lastUsedMillis)
                lastUsedMillis = now;

            // pick biggest when deciding on amount to deduct
            lu = Math.max(lastUsedMillis, getLastUsedTime());
            // With a non-zero server status and license type 1, nothing counts as used, so the
            // full borrowed time is reported.
            if (0 != getLserverStatus() && 1 == getLicenseType()) {
                fu = 0;
                lu = 0;
            }

            // lastused-firstused is what has been deducted from
            // the borrowed amount
            long usedMillis = lu - fu;
            long left = orgMillisLeft - usedMillis;

            millisLeft = Math.max(0l, left);
        }
        else millisLeft = 0l;

        return millisLeft;
    }

    /**
     * Test if the product is flagged transient.
     *
     * @return Transient flag
     */
    boolean isTransient() {
        return (getStandardIntValue("tnst") > 0);
    }

    /**
     * Set the transient flag
     *
     * @param f Transient flag
     */
    public void setTransient(boolean f) {
        standardMap.put("tnst", (f ? "1" : "0"));
    }

    /**
     * Return the status of the underlying lic, 0 if not set.
     */
    public int getLserverStatus() {
        String val = getCustomAttributeValue(lserverStatusKey);
        return Transformer.parseInt(val, 0);
    }

    /**
     * Set the status of the underlying lic
     *
     * @param s Status
     */
    @Override
    public void setLserverStatus(int s) {
        this.setCustomAttribute(lserverStatusKey,
                                Integer.toString(s));
    }

    /**
     * Get the license server type
     *
     * @return Type of License Server which covered this descriptor if present, else -1
     */
    @Override
    public int getLserverType() {
        return Transformer.parseInt(getCustomAttributeValue("styp"), -1);
    }


    /**
     * Whether the Product license is locked.
     *
     * @return True if the Product license is locked, false otherwise
     */
    @Override
    public boolean isLocked() {
        return (Transformer.parseInt(getCustomAttributeValue("locflag")) == 1);
    }

    public boolean isAddOnInfo() {
        return Transformer.parseInt(getCustomAttributeValue("addon")) > 0;
    }

    @Override
    public boolean isBeliseInfo() {
        return (getLserverType() == 0);
    }

    @Override
    public boolean isFlexlmInfo() {
        return (getLserverType() == 1);
    }

    @Override
    public boolean isEnterpriseInfo() {
        return getLserverType() != -1;
    }

    @Override
    public int getLicenseType() {
        return Transformer.parseInt(getCustomAttributeValue("ltyp"), -1);
    }

    public int getPoolVersion() {
        return Transformer.parseInt(getCustomAttributeValue("pver"), 0);
    }

    String getBaseSerial() {
        return getCustomAttributeValue("bsn");
    }

    // determines the deployment type. Zero (or undefined) nbr means
    // there is no deployment type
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
     * Resets the usage clock from the stored last used time
     */
    void resetUsageClock() {
        // set the field to the last used time
        lastUsedMillis = getLastUsedTime();

        // set clock is valid depending on the last usage vs the clock
        long now = System.currentTimeMillis();
        // The clock counts as valid unless the stored last-used time is more than one day ahead of
        // now; e.g. last used at now + 2 days marks the clock invalid, and getDaysLeft then
        // measures from the last used time instead of now.
        clockValid = ((now + millisPerDay) > lastUsedMillis);
    }

    /**
     * Is a Product temporary
     *
     * @return True for temporary license, false otherwise
     */
    @Override
    public boolean isTemporary() {
        return (getStandardIntValue("templicense") > 0);
    }

    /**
     * returns whether the license has naggy flag or not.
     * If the product is a naggy product, the flag returns
     * true, therwise the method returns false.
     *
     * @return returns true a prod is naggy, false otherwise.
     */
    @Override
    public boolean isNaggy() {
        return (getStandardIntValue("naggy") > 0);
    }

    //**Property and attributes

    /**
     * Get the enabled flag
     *
     * @return Enable flag, true for enabled, false for disabled
     */
    @Override
    public boolean isEnabled() {
        String v = getCustomAttributeValue("nbld");
        if (v == null) return true;
        // A missing flag means enabled, while any value other than enabledValue means disabled.
        return v.equals(enabledValue) ? true : false;
    }

    /**
     * Set the enabled flag
     *
     * @param enabled Enable flag, true for enabled, false for disabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.setCustomAttribute("nbld", enabled ? enabledValue : disabledValue);
    }

    /**
     * Exportable flag
     *
     * @return Flag for whether product is exportable, globally
     */
    @Override
    public boolean isExportable() {
        return (getStandardIntValue("exportable") > 0);
    }

    /**
     * Get the Serial NO in String form
     *
     * @return Serial No of the Product
     */
    @Override
    public String getSerialNo() {
        return getStandardString("serialno");
    }

    /**
     * Obtain the Key for this product
     *
     * @return Key for product
     */
    public String getKey() {
        return getStandardString("key");
    }

    /**
     * Obtain the serial number adapter
     *
     * @return Serial number object
     */
    public SerialNumber getSerial() {
        try {
            return new Serial(getSerialNo());
        }
        catch (Throwable t) {
            // Any failure to build the serial, including errors, yields null rather than an
            // exception.
            return null;
        }
    }

    /**
     * Gets member variable value for a given name
     *
     * @param name Key for product attribute
     * @return Value of the attribute
     */
    @Override
    public String getStandardAttributeValue(String name) {
        return (String)standardMap.get(name);
    }

    /**
     * Gets member variable value for a given name
     *
     * @param name Key for product attribute
     * @return Value of the attribute
     */
    @Override
    public String getCustomAttributeValue(String name) {
        return (String)customMap.get(name);
    }

    /**
     * Returns an int value
     */
    public int getCustomAttributeIntValue(String name) {
        return Transformer.parseInt((String)customMap.get(name));
    }

    /**
     * Returns an long value
     */
    public long getCustomAttributeLongValue(String name) {
        return Transformer.parseLong((String)customMap.get(name));
    }

    /**
     * Returns an iterator on standard keys
     */
    Iterator getStandardKeyIterator() {
        return standardMap.keySet().iterator();
    }

    /**
     * Returns an iterator on custom keys
     */
    Iterator getCustomKeyIterator() {
        return customMap.keySet().iterator();
    }

    /**
     * Returns the number of standard attributes
     */
    public int getStandardSize() {
        return standardMap.size();
    }

    /**
     * Returns the size of custom attributes
     */
    public int getCustomSize() {
        return customMap.size();
    }

    /**
     * Returns a mape of custom attributes
     */
    public TreeMap getCustomMap() {
        return customMap;
    }

    /**
     * Returns a map of standard attributes
     */
    public TreeMap getStandardMap() {
        return standardMap;
    }


    /**
     * Return standard elements for a descriptor
     */
    @Override
    public String[] getStandardKeys() {
        // Keys come back in the TreeMap's sorted order.
        return (String[])standardMap.keySet().toArray(new String[0]);
    }

    /**
     * Return custom elements for a descriptor
     */
    public String[] getCustomKeys() {
        return (String[])customMap.keySet().toArray(new String[0]);
    }

    /**
     * Return custom elements for a descriptor
     */
    public String[] getCustomKeys(String prefix) {
        String[] keys = getCustomKeys();
        // A null or empty prefix returns every custom key.
        if (prefix == null
            || "".equals(prefix)) return keys;

        Collection matches = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.startsWith(prefix)) matches.add(key);
        }

        return (String[])matches.toArray(new String[matches.size()]);
    }

    // product specialization

    /**
     * Set a new value for a custom name:value pair in the cache
     */
    @Override
    public void setCustomAttribute(String name, String value) {
        // cannot be part of a std key map
        if (standardMap.containsKey(name)) return;

        // An empty or null value removes an existing entry; for a name that is absent, the value
        // is stored as given, including null or "".
        if ((null == value || value.length() == 0)
            && customMap.containsKey(name))
            customMap.remove(name);
        else customMap.put(name, value);
    }

    /**
     * Determines whether the specified product is a descendant
     * of the given product
     */
    @Override
    public boolean descendantOf(Product of) {
        /*
          A product can only have the same number
          of standard attributes.
        */
        String[] osk = of.getStandardKeys();

        // Both products must have the same standard key set and equal values for every key.
        if (getStandardSize() != osk.length)
            return false;

        // performance check all attributes at the product
        for (Iterator iter = getStandardKeyIterator();
             iter.hasNext(); ) {
            // next key and compare the values
            String key = (String)iter.next();
            String ostr = of.getStandardAttributeValue(key);
            // This key's own value is non-null because the key came from this map, unless a null
            // was stored there, which would throw here.
            if (ostr == null || !getStandardAttributeValue(key).equals(ostr))
                return false;
        }

        /* All the fields matches. So its a descendant. */
        return true;
    }

    /**
     * Determines whether this product is newer than the given one
     */
    boolean isNewerThan(OrderedProductInfo prod) {
        // first check the product id
        if (getProductId() != prod.getProductId()) return false;

        boolean newer = false;
        // and the sku
        if (getSkuId() == prod.getSkuId()) {
            // is this a descendent?
            if (descendantOf(prod)) {
                // the next check is the the update level (if set)
                String level = getCurrentUpdateLevel();
                String oLevel = prod.getCurrentUpdateLevel();

                if (null != level) {
                    newer = isVersionNewer(level, oLevel);
                }
                else {
                    // compare the exp dates
                    newer = (getExpDate() > prod.getExpDate());
                }
            }
            else if (serialDescendantOf(prod)) {
                newer = true;
            }
        }

        // a non temporary license replaces a temporary one
        if (!isTemporary() && prod.isTemporary()) {
            if (prod.isESlip() && serialDescendantOf(prod))
                newer = true;
            else if (!prod.isESlip())
                newer = true;
        }

        return newer;
    }

    /**
     * Compares two update levels and determines
     * if the target version if greater then the source
     */
    private boolean isVersionNewer(String targetVersion, String version) {
        // check version that are not valid
        if (null == version) {
            // A null baseline counts as older than any non-null target; a null target is never
            // newer.
            return (null != targetVersion);
        }
        // block versions that are null
        else if (null == targetVersion) {
            return false;
        }

        // return false if both versions matches
        else if (targetVersion.equals(version)) {
            return false;
        }

        // target versions cannot be less then the baseline
        boolean isNewer = false;

        // split into tokens delimited by the "."
        int[] targetTokens = parseVersion(targetVersion);
        int[] tokens = parseVersion(version);

        // iterator over the tokens
        for (int i = 0; i < targetTokens.length; i++) {
            // do not iterate beyond the baseline
            if (tokens.length > i) {
                // compare the values
                int m = targetTokens[i];
                int n = tokens[i];

                // if they do not match then
                if (m != n)
                    return (m > n);
            }
            else {
                // the target has more tokens than the baseline
                isNewer = true;
                break;
            }
        }

        return isNewer;
    }

    /**
     * Splits a dotted version into its numeric parts
     */
    private int[] parseVersion(String version) {
        StringTokenizer st = new StringTokenizer(version, ".");
        int[] tokens = new int[st.countTokens()];
        int idx = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // A non-numeric part parses as 0, e.g. "1.x" compares as 1.0.
            tokens[idx] = Transformer.parseInt(token, 0);
            idx++;
        }
        return tokens;
    }

    /**
     * Hash code is just the product id
     */
    @Override
    public int hashCode() {
        // Products with equal ids share a hash code whatever their other attributes.
        return getProductId();
    }

    // enterprise products with exact date specific
    @Override
    public boolean isEnterpriseInfoExactDate() {
        if (!isEnterpriseInfo()) return false;

        // An exact-date enterprise product is one whose standard attributes include "xpdate".
        return (getStandardAttributeValue("xpdate") != null);
    }

    /**
     * Get the expiration date of a subscription for an eSlip product
     *
     * @return Subscription expiration date in milliseconds since the Epoch
     */
    public long getESlipSubscriptionExpirationDate() {
        return getCustomAttributeLongValue("eslipsubexpdate");
    }

    /**
     * Set the owner package.
     *
     * @param ownerPackage Package Product belongs to
     */
    public void setOwnerPackage(LicensePackage ownerPackage) {
        this.ownerPackage = ownerPackage;
    }

    /**
     * Retrieve the owner package for all packaged products.
     *
     * @return Package Product belongs to
     */
    public LicensePackage getOwnerPackage() {
        return ownerPackage;
    }

    /**
     * This is the call back interval in milliseconds for subscribed licenses.
     */
    public long getLicenseVerificationInterval() {
        // The default is four weeks, or 72 hours for a subscription; a "verifyfreq" attribute
        // overrides both.
        long defaultFreq = 4 * 7 * 24 * 60 * 60 * 1000L;

        if (isSubscription()) defaultFreq = 72 * 60 * 60 * 1000L;

        return Transformer.parseLong(getCustomAttributeValue("verifyfreq"),
                                     defaultFreq);
    }

    public long getSubscriptionExpirationDate() {
        return Transformer.parseLong(getCustomAttributeValue("sub.expdate"), 0);
    }

    private String getSubscriptionMachineState() {
        return getCustomAttributeValue("sub.machinestate");
    }

    @Override
    public boolean isSubscription() {
        // A product counts as a subscription as soon as "sub.expdate" is present, whatever its
        // value.
        return (getCustomAttributeValue("sub.expdate") != null);
    }

    /**
     * Sets the next time to verify subscription based lic with server
     */
    public void setNextVerificationTime(long time) {
        // set the prop
        if (null != licenseData)
            licenseData.setProperty("sub.verify.next", time);
    }

    /**
     * Gets the next time to verify subscription based lic with server
     */
    public long getNextVerificationTime() {
        long time = 0l;
        if (null != licenseData)
            time = Transformer.parseLong(licenseData.getProperty("sub.verify.next"), time);

        return time;
    }

    /**
     * Sets the expire date of grace period
     */
    public void setSubscriptionGracePeriodExpiratation(long expDate) {
        // set the prop
        if (null != licenseData)
            licenseData.setProperty("sub.grace.exp", expDate);
    }

    /**
     * Gets the expire date of sub grace period
     */
    public long getSubscriptionGracePeriodExpiratation() {
        long expDate = 0l;
        if (null != licenseData)
            expDate = Transformer.parseLong(licenseData.getProperty("sub.grace.exp"),
                                            expDate);

        return expDate;
    }

    /**
     * Sets the next expire warning check time
     */
    public void setNextExpiratationWarningTime(long time) {
        // set the prop
        if (null != licenseData)
            licenseData.setProperty("sub.exp.warning", time);
    }

    public long getNextExpirationWarningTime() {
        long time = 0l;
        if (null != licenseData)
            time = Transformer.parseLong(licenseData.getProperty("sub.exp.warning"), 0l);

        return time;
    }

    public boolean isPrimarySubscriptionMachine() {
        String p = getSubscriptionMachineState();
        // Only the exact state "secondary" marks a secondary machine; a missing state counts as
        // primary.
        return (p == null || !p.equals("secondary"));
    }

    /**
     * Set the force update check
     */
    public void setForceUpgradeCheck(boolean flag) {
        // set the prop
        if (null != licenseData)
            licenseData.setProperty("sub.force.upgrade", (flag ? 1 : 0));
    }

    /**
     * Force the update check
     */
    public boolean getForceUpgradeCheck() {
        boolean flag = false;

        if (null != licenseData)
            flag = Transformer.parseInt(licenseData.getProperty("sub.force.upgrade"), 0)
                   == 1;

        return flag;
    }

    public int getContactId() {
        return Transformer.parseInt(getCustomAttributeValue("contactid"), 0);
    }

    /**
     * Force the unload of the timer files
     */
    public void unloadTimer() {
        if (null != licenseData) {
            licenseData.unload();
            // Clearing the reference makes later getters return their defaults and setters do
            // nothing until license data is bound again.
            licenseData = null;
        }
    }
}
