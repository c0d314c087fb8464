package com.tormevo.sanctuary.c8;

import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This interface defines the methods available to manage licensing 
 * information.
 */
public interface SanctLicenseManager  {

	public void useStrongFileLocking(boolean flag);
	
	public void keepForeignFiles(boolean flag);
	
    /* Event listener handling methods */
    public boolean addListener(IProductChangeListener listener);
    public void removeListener(IProductChangeListener listener);
    /***********************************/
    
	/* constant related to lservertype  */
	public static final int LSERVER_NONE   =-1;
	public static final int LSERVER_BELISE =0;
	public static final int LSERVER_FLEXLM =1;

	/* constants related to provider's string */
	public static final String BELISE = "ELC";
	public static final String FLEXLM = "FLEXlm";

	/* license type */
	public static final int LIC_TYPE_NONE		=-1;
	public static final int LIC_TYPE_FLOATING	=0;
	public static final int LIC_TYPE_NAMED		=1;
	public static final int LIC_TYPE_ANY		=2;
	
	/* deployment type */
	public static final int DEPLOY_TYPE_NONE			=0;		// no local deployment tracking involved
	public static final int DEPLOY_TYPE_V1			=1; 	// local deployment tracking handle by Belise

    /**
     * Lock type codes for init; the values are not contiguous.
     */
    public static final int LOCK_USER = 1;
    public static final int LOCK_USER_NODE = 4;
    public static final int LOCK_NODE_HOST = 5;
    public static final int LOCK_NODE_CUSTOM = 6;

    /**
     * Bit flags; they are combined with OR, and the two sums below are masks built from them.
     */
    public static final int FEATURE_SPRT_POPUP = 0x00000001;
    public static final int PERM_ENABLEMENT    = 0x00000002;
    public static final int TEMP_ENABLEMENT    = 0x00000004;
    public static final int ADDON_ENABLEMENT   = 0x00000008;
    /**
     * FEATURE_GENERAL = 0x1 | 0x4 = 0x5, and FEATURE_ALL = 0xF.
     */
    public static final int FEATURE_GENERAL    = FEATURE_SPRT_POPUP | TEMP_ENABLEMENT;
    public static final int FEATURE_ALL = FEATURE_SPRT_POPUP | PERM_ENABLEMENT | TEMP_ENABLEMENT | ADDON_ENABLEMENT;

	/**
	 * Overloads differ in whether a lock type, a host name or a session type is given.
	 */
	public void init (File rootDir, File defaultDir, File infoDir, File slipImportDir, int lockType, int sessiontype) throws SanctException;

	public void init (File rootDir, File defaultDir, File infoDir, File slipImportDir, int lockType) throws SanctException;

    public void init (File rootDir, File defaultDir, File infoDir, File slipImportDir, String hostName, int lockType) throws SanctException;

    public void init (File rootDir, File defaultDir, File infoDir, File slipImportDir, String hostName) throws SanctException;
    
    /**
	 * Loads all license and package data from the root, default and import directories into memory.
	 * 
	 * @throws SanctException if any errors occur during the loading process.
	 */
	public void load () throws SanctException;

	/**
	 * Indicates whether there are any warnings that the user should know about.
	 * This means a non-empty response is also non-fatal to further processing.
	 * 
	 * @return true if one or more warnings exist, false otherwise
	 */
	public boolean warningsExist();

	/**
	 * Indicates whether there are any warnings of a certain level
	 * that the user should know about.
	 * 
	 * @param level the priority level to check
	 * @return true if one or more warnings of the given level exist, false otherwise
	 */
	public boolean warningsExist(int level);

    /**
     * Used to retrieve any relevant licensing warnings that have occurred.
     */
    public List getWarnings();

	/**
	 * Used to retrieve warnings of a certain level
	 * that the user should know about.
	 * 
	 * @param level the priority level to retrieve
	 * @return a list of LicConfigWarning objects of the given level.
	 */
	public List getWarnings(int level);
	
	/**
	 * Retrieves all warnings that are of the highest priority
	 * 
	 * @return a list of LicConfigWarning objects of the highest priority
	 */
	public List getHighRiskWarnings();
    
    public void clear();
    
    public int getLockType();
    
    public boolean isNodeLocked();
    
    public boolean isUserLocked();
    
    public String getHostName();
    
    public LicensePackage[] getSlipSet();
    
    public LicensePackage[] getSlipSet(String packageTitle);
    
	public SerialNumber putSerial (String serno);
	
	public SerialNumber putSerial (String serno, boolean findLocalInstall);
	
	public boolean isSerialValid (String seruno);
    
    public SerialNumber[] getSerialSet();

    public SerialNumber[] getUnregisteredSerialSet();

    public String getUnregisteredSerial(int productId, int skuId);
    
    public SerialNumber[] getRegisteredSerialSet();

    public Product getProductInfo(int product, int sku);
    
    public void finalizeProductInfo(Product info);
    
    public void finalizeProductInfo(File origDir, Product info);
    
    public Product[] getAddOnProductInfoSet(int product, int sku, boolean expired);

    public Product getAddOnProductInfo(String serno);
    
    /**
     * The mask selects which enablement kinds to import, using the bit flags above.
     */
    public boolean importAddOn(File path, int importTypeMask) throws SanctException;
    
    public boolean importAddOn(File path) throws SanctException;
    
    public void importAllAddOns();

    public Product[] getProductInfoSet();
    
    public Product[] getProductInfoSet(String sno);
    
    public Product[] getUpdateableProductInfoSet();
    
    public void setLicenseUpdatePreferences(ILicenseUpdatePreferences iLicenseUpdatePrefs);
    
    // given a Serial Number, give all the products associated with it within this global LicenseManager
    // that are not expired
    public Product[] getProductInfoSet(String sno, boolean includeExpired);
    
    // return all the products that this user has currently registered and active or optionally inactive
    public Product[] getProductInfoSet(int skuId, boolean includeExpired);
    
    public Product[] getProductInfoSet(ILicenseFilter ilf);

    /**
     * get temporary product info set
     * 
     * @return temporary local product info set
     */
    
    public Product[] getTempProductInfoSet();
    
    public int getProductInfoCount(boolean showAll);
    
    /**
     * get product info Set indexed off of the specific product and SKU ID passed in
     * 
     * @param productId product id
     * @param skuId product sku id
     * @return temporary local product info set
     */
    public Product[] getTempProductInfoSet(int productId, int skuId);
    /**
     * get product info Set indexed off of the specific SKU ID passed in
     * 
     * @param productId 
     * @param skuId product sku id
     * @param showAll if true expiration check will be ignored and all licenses returned
     * @return temporary local product info set
     */
    public Product[] getTempProductInfoSet(int productId, int skuId, boolean showAll);
    /**
     * Removes the specified serial number from the local system
     * 
     * 
	 * @return boolean reporting whether it was successful or not
	 */
    
	public boolean removeSerial(String sno, boolean checkPackageForOtherSerials);
	/**
	 * checkInLicense selects whether the license is also checked in when the serial is removed.
	 */
	public boolean removeSerial(String sno, boolean checkPackageForOtherSerials, boolean checkInLicense);
	public boolean removeSerial(String sno);
	public boolean removeProductInfo (Product info, boolean physical);
	
	public boolean isRegistered (SerialNumber sno);
	
	public boolean anyUnregistered ();

	public void read() throws SanctException;
	public void synch() throws SanctException;
	
	public void importSlip(File importFile, boolean removeInput) throws SanctException;
	public void importSlip(File importFile, boolean removeInput, boolean silent) throws SanctException;
	public void importSlip(String importPath, boolean removeInput) throws SanctException;
	public void importSlip(LicensePackage slip, boolean writeToFile) throws SanctException;
	
	public void writeSlipToFile (LicensePackage slip) throws SanctException;
	public void writeSlipToFile (String rndor) throws SanctException;
	
	public boolean isActive (Product info);

	public File getRootDir();
	
	public File getDefaultDir();
		
	public File getInfoDir();
	
	public File getSlipImportDir();
	
	public boolean infoFileExists();
		
    public void setUserInfo(Registrant reg);
	
	public Registrant getUserInfo();

    public int getSessionId();

    public int getRegistrationKey() throws SanctException;

	public Span getSpanHelper();

    /* New method to create license, it takes a product 
       to look at its handle or other properties to
       decide on a NetworkedLicense */
    public NetworkedLicense createManualLicense(Product product)
                                    throws SanctException;
    /**
     * publishEvent selects whether creation is announced through the handler.
     */
    public NetworkedLicense createLicense(Product product, EventHandler handler, boolean publishEvent)
                                   throws SanctException;
    /* Convert internal error code to string */
    public String getNetworkedErrorMsg(int errorcode);

	/* wizard and info editor dialogs */
	public boolean launchWizard (int product, int productSKU, Frame owner, Class resourceClass, String resourceName);
	public boolean launchWizard (int product, int productSKU, Frame owner, Class resourceClass, String resourceName, String title);
	public boolean launchWizard (int product, int productSKU, Frame owner, Image image, String title);

	public void launchInfoEditor (int product, int productSKU, Frame owner, Class resourceClass, String resourceName);
	public void launchInfoEditor (int product, int productSKU, Frame owner, Class resourceClass, String resourceName, int options);
	public void launchInfoEditor (int product, int productSKU, Frame owner, Class resourceClass, String resourceName, String title);
	public void launchInfoEditor (int product, int productSKU, Frame owner, Class resourceClass, String resourceName, String title, int options);
	public void launchInfoEditor (int product, int productSKU, Frame owner, Image image, String title);
	public void launchInfoEditor (int product, int productSKU, Frame owner, Image image, String title, int options);
	
	public void launchTextWizard (int product, int productSKU);
	public String getTextWizardInstructions (int product);
	public boolean askTextWizardQuestion (String question, String caption, String data, Boolean warnCancel);

    public Vector registerLocal (String serialNo, String sku, String sub1, String sub2, String sub3, String sub4, String sub5, String sub6, String sub7);
    public Vector registerRemote (String serialNo, String sku, String sub1, String sub2, String sub3, String sub4, String sub5, String sub6, String sub7, int port);
    /**
     * Returns an int status.
     */
    public int updateDeployment (Product prod, long expires_month, String platform, String ack_key);
    
    /* Product and prefilter setting */
    public Product[] getProductInfoSetFiltered();

	  
}
