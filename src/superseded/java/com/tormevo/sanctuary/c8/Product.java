package com.tormevo.sanctuary.c8;

/**
 * A single product license record. The custom attributes carry the check-in policy keys that
 * CheckinPolicy reads and writes.
 */
public interface Product{

    /* Status int for placemarking */
    public static final int STATUS_NONE		= 0;
    public static final int STATUS_OK		= 1;

    /* Properties */
    String getTitle();
    String getProduct();
    String getVersion();
	
    /* SKU */
    String getSku();
    
    /* Product ID */
    int getProductId();
    
    /* Product ID String */
    String getProductIdLabel();
    
    /* Alt. Product ID String */
    String getAltProductLabel();
    
	/* SKU ID */
	int getSkuId();

	/* SKU String */
	String getSkuLabel();

	/* Host Product ID */
	int getHostProductId();

	/* Host SKU ID */
    int getHostSkuId();
    
    /* Alt. SKU String */
    String getAltSkuLabel();
    
    /* Platform ID */
    int getPlatformId();
    
    /* Platform **/
    String getPlatformName();
    
    /* Type booleans */
    boolean isTerm();
    boolean isTrial();
    boolean isPermanent();
    boolean isExactDate();
    boolean isLocked();

    boolean isUpdateable(boolean status);
    boolean isUpdateable(); 
    
    // Returns the application's update nagging interval in ms
    public long getUpdateNaggingInterval();
    
    public long getLastUpdateTime();
    
    public void setLastUpdateTime(long interval);
    
    void setLicenseUpdatePreference(ILicenseUpdatePreferences iLicenseUpdatePrefs);

    /* Update type int */
    public int getUpdateTypeId();

    /* Maintenance expiration	 */
    public long getMaintenanceExpiration();
    
    /* Update level */
    public String getCurrentUpdateLevel();

    /* Term type int	 */
    public int getTermTypeId();

    /* Term type label	 */
    public String getTermTypeLabel();
    
    /* Licensing attributes	 */
    public boolean isInternalOnly();
    public boolean isUpgrade();
    public boolean isNonCommercial();
    public boolean isBeta();
    public boolean isHostProduct();
    public String getNonCommercialLabel();
    
    /* Expiration parameters	 */
    public long getExpDays();
    public long getExpDate();
    public long getDateCreated();

    public void setLastUsed(boolean status);
    public void setLastUsed();

    public boolean isClockReverted();
	public int 	getDaysLeft();

	/* Local license handle */
	public NetworkedLicense getLicense();
    public void 		setLicense(NetworkedLicense licensePtr);

	/* Borrowed time left */
	public long 		getBorrowedMillisLeft() ;
	
	/* Set transient flag */
	public void setTransient(boolean trFlag);
	
	/* license support methods */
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
	public void setEnabled(boolean enable);

	public boolean isExportable();

    public String getSerialNo();
	public String getKey();
	
	public SerialNumber getSerial();

	    /* Public access */
    String 			getCustomAttributeValue(String key);
    String 			getStandardAttributeValue(String key);
    public String[] getStandardKeys();
    public String[] getCustomKeys();
    public String[] getCustomKeys(String otherthan);
    void 			setCustomAttribute(String propName, String propValues);
	public boolean descendantOf(Product otherProduct);		
	public String getRandomKey();

	public boolean isEnterpriseInfoExactDate();
	
}
