/*
 * Describes one licensed product as seen by callers: its identity labels and numeric ids, term,
 * trial and permanence flags, expiry and update timing, license server details, serial and key,
 * and attributes looked up by string key. A few setters (last update time, license, server status,
 * enabled, transient, custom attribute) mean implementations keep mutable state that callers
 * change in place. Each product links to a NetworkedLicense, a SerialNumber and the LicensePackage
 * that owns it.
 */
package com.tormevo.sanctuary.c8;

public interface Product {
    /**
     * Interface fields are implicitly public static final, so these ints are compile-time
     * constants copied into callers' class files; changing a value needs callers to be recompiled.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_OK   = 1;

    public String getTitle();

    public String getProduct();

    public String getVersion();

    public String getSku();

    public int getProductId();

    public String getProductIdLabel();

    public String getAltProductLabel();

    public int getSkuId();

    public String getSkuLabel();

    public int getHostProductId();

    public int getHostSkuId();

    public String getAltSkuLabel();

    public int getPlatformId();

    public String getPlatformName();

    public boolean isTerm();

    public boolean isTrial();

    public boolean isPermanent();

    public boolean isExactDate();

    public boolean isLocked();

    /**
     * Two forms exist, one taking a boolean and one without; the interface does not say how the
     * flag changes the answer.
     */
    public boolean isUpdateable(boolean b);

    public boolean isUpdateable();

    public long getUpdateNaggingInterval();

    public boolean isESlip();

    public int getESlipRenewalDays();

    public long getLastUpdateTime();

    public void setLastUpdateTime(long time);

    public void setLicenseUpdatePreference(ILicenseUpdatePreferences preferences);

    public int getUpdateTypeId();

    public long getMaintenanceExpiration();

    public String getCurrentUpdateLevel();

    public int getTermTypeId();

    public String getTermTypeLabel();

    public boolean isInternalOnly();

    public boolean isUpgrade();

    public boolean isNonCommercial();

    public boolean isBeta();

    public boolean isHostProduct();

    public String getNonCommercialLabel();

    public long getExpDays();

    public long getExpDate();

    public long getDateCreated();

    /**
     * setLastUsed is overloaded with and without a boolean argument, so both forms must be
     * implemented.
     */
    public void setLastUsed(boolean b);

    public long getFirstUsed();

    public void setLastUsed();

    public boolean isClockReverted();

    public int getDaysLeft();

    public NetworkedLicense getLicense();

    public void setLicense(NetworkedLicense license);

    public long getBorrowedMillisLeft();

    public void setTransient(boolean b);

    public int getLserverStatus();

    public void setLserverStatus(int status);

    public int getLserverType();

    public boolean isAddOnInfo();

    public boolean isBeliseInfo();

    public boolean isFlexlmInfo();

    public boolean isEnterpriseInfo();

    public int getLicenseType();

    public int getPoolVersion();

    public int getDeploymentType();

    public boolean isTemporary();

    public boolean isNaggy();

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public boolean isExportable();

    public String getSerialNo();

    public String getKey();

    public SerialNumber getSerial();

    /**
     * Attributes come in two groups, standard and custom, each read by string key; getStandardKeys
     * and getCustomKeys return the keys as String arrays.
     */
    public String getCustomAttributeValue(String s);

    public String getStandardAttributeValue(String s);

    public String[] getStandardKeys();

    public String[] getCustomKeys();

    /**
     * The String argument narrows the custom keys returned, in a way each implementation defines.
     */
    public String[] getCustomKeys(String s);

    public void setCustomAttribute(String key, String value);

    /**
     * Compares this product with another Product, whose relation is defined only by
     * implementations.
     */
    public boolean descendantOf(Product p);

    public String getRandomKey();

    public boolean isEnterpriseInfoExactDate();

    public long getESlipSubscriptionExpirationDate();

    public LicensePackage getOwnerPackage();

    public boolean isSubscription();

}
