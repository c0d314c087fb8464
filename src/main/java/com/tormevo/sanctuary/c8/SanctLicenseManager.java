/*
 * Central license manager contract: the init overloads take a root, application data, workspace
 * and import directory plus either an int mode or a custom lock string, and the rest reads and
 * loads license packages and serial numbers, returns Product objects by product and SKU ids or
 * filters, imports slips and add-ons, and opens registration wizards and editors. Two background
 * monitors, for expiration and for subscription and maintenance, each have start, stop and
 * running-check methods. The constant groups name license server kinds, license types, deployment
 * types, lock kinds and feature bits.
 */
package com.tormevo.sanctuary.c8;

import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public interface SanctLicenseManager {

    /**
     * NONE is negative here, leaving 0 and 1 for the two named server kinds.
     */
    public static final int LSERVER_NONE     = -1;
    public static final int LSERVER_BELISE   = 0;
    public static final int LSERVER_FLEXLM   = 1;

    /**
     * These are plain codes, not bit flags: ANY is 2, not FLOATING | NAMED (0 | 1 = 1), so compare
     * with == instead of masking.
     */
    public static final int LIC_TYPE_NONE     = -1;
    public static final int LIC_TYPE_FLOATING = 0;
    public static final int LIC_TYPE_NAMED    = 1;
    public static final int LIC_TYPE_ANY      = 2;

    /**
     * DEPLOY_TYPE_NONE is 0, unlike the -1 used by the other NONE values, so an int field left at
     * its default value reads as NONE.
     */
    public static final int DEPLOY_TYPE_NONE = 0;
    public static final int DEPLOY_TYPE_V1   = 1;

    public static final String BELISE = "ELC";
    public static final String FLEXLM = "FLEXlm";

    /**
     * Lock kinds are sparse codes (1, 4, 5, 6) with no 2 or 3, so test against each constant
     * rather than a numeric range.
     */
    public static final int LOCK_USER            = 1;
    public static final int LOCK_USER_NODE       = 4;
    public static final int LOCK_NODE_HOST       = 5;
    public static final int LOCK_NODE_CUSTOM     = 6;

    /**
     * Each feature is a single bit (1, 2, 4, 8), so values can be OR-ed together and tested with a
     * mask, for example (flags & TEMP_ENABLEMENT) != 0.
     */
    public static final int FEATURE_SPRT_POPUP       = 0x0001;
    public static final int PERM_ENABLEMENT          = 0x0002;
    public static final int TEMP_ENABLEMENT          = 0x0004;
    public static final int ADDON_ENABLEMENT         = 0x0008;

    /**
     * 0x0001 | 0x0004 gives 0x0005: the popup bit plus temporary enablement.
     */
    public static final int FEATURE_GENERAL          = FEATURE_SPRT_POPUP |
                                                       TEMP_ENABLEMENT;
    /**
     * 0x0005 | 0x0002 | 0x0008 gives 0x000F, setting every feature bit declared above.
     */
    public static final int FEATURE_ALL              = FEATURE_GENERAL |
                                                       PERM_ENABLEMENT |
                                                       ADDON_ENABLEMENT;

    public void useStrongFileLocking(boolean flag);

    public void keepForeignFiles(boolean flag);

    public boolean addListener(IProductChangeListener l);

    public void removeListener(IProductChangeListener l);

    /**
     * The overloads differ only in the trailing mode or custom lock argument and the registration key.
     * All of them may throw SanctException.
     */
    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, int mode, int registrationKey) throws SanctException;

    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, int mode) throws SanctException;

    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, String customLock, int registrationKey) throws SanctException;

    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, String customLock) throws SanctException;

    public void load() throws SanctException;

    /**
     * Warnings can be checked and fetched for all types or for one int type. The raw List return
     * types carry no element type, so elements arrive as Object and must be cast.
     */
    public boolean warningsExist();

    public boolean warningsExist(int type);

    public List getWarnings();

    public List getWarnings(int type);

    public List getHighRiskWarnings();

    public void clear();

    public int getLockType();

    public String getLock();

    public boolean isNodeLocked();

    public boolean isUserLocked();

    public String getHostName();

    public LicensePackage[] getSlipSet();

    public LicensePackage[] getSlipSet(String productName);

    /**
     * Returns a SerialNumber for the given string; the overload adds an allowUnknown flag.
     */
    public SerialNumber putSerial(String serial);

    public SerialNumber putSerial(String serial, boolean allowUnknown);

    /**
     * Error codes are stored and read per serial string, as plain ints.
     */
    public int getSerialError(String serial);

    public void setSerialError(String serial, int c);

    public boolean isSerialValid(String serial);

    public SerialNumber[] getSerialSet();

    public SerialNumber[] getUnregisteredSerialSet();

    public String getUnregisteredSerial(int productId, int skuId);

    public SerialNumber[] getRegisteredSerialSet();

    public Product getProductInfo(int productId, int skuId);

    public void finalizeProductInfo(Product info);

    public void loadBorrower(Product context);

    public void saveBorrower(Product context);

    public void finalizeProductInfo(File context, Product productInfo);

    /**
     * Add-on lookups go either by product and SKU ids with an all flag, or by add-on name.
     */
    public Product[] getAddOnProductInfoSet(int productId, int skuId, boolean all);

    public Product[] getAddOnProductInfoSet(String addOnName);

    public Product getAddOnProductInfo(String addOnName);

    /**
     * The mode overload mirrors the int mode of init, and both forms report a boolean and can
     * throw SanctException.
     */
    public boolean importAddOn(File addOnLocation, int mode) throws SanctException;

    public boolean importAddOn(File addOnLocation) throws SanctException;

    public void importAllAddOns();

    public Product[] getProductInfoSet();

    public Product[] getProductInfoSet(String filter);

    public Product[] getUpdateableProductInfoSet();

    public void setLicenseUpdatePreferences(ILicenseUpdatePreferences preferences);

    /**
     * getProductInfoSet(String, boolean) and getProductInfoSet(int, boolean) differ only in the
     * first argument's type; a call such as getProductInfoSet(null, true) resolves to the String
     * form, because an int cannot be null.
     */
    public Product[] getProductInfoSet(String filter, boolean all);

    public Product[] getProductInfoSet(int id, boolean enabledOnly);

    public Product[] getProductInfoSet(ILicenseFilter filter);

    public Product[] getTempProductInfoSet();

    public int getProductInfoCount(boolean excludeHostProduct);

    public Product[] getTempProductInfoSet(int productId, int skuId);

    public Product[] getTempProductInfoSet(int productId, int skuId, boolean excludeHostProduct);

    /**
     * Three removeSerial forms take different flags (check; force and remove), and each returns a
     * boolean.
     */
    public boolean removeSerial(String serial, boolean check);

    public boolean removeSerial(String serial, boolean force, boolean remove);

    public boolean removeSerial(String serial);

    public boolean removeProductInfo(Product info, boolean force);

    public boolean isRegistered(SerialNumber s);

    public boolean anyUnregistered();

    public void read() throws SanctException;

    public void synch() throws SanctException;

    /**
     * importSlip has String, File and LicensePackage first arguments with a boolean second, so
     * importSlip(null, true) does not compile without a cast to pick one form.
     */
    public void importSlip(File f, boolean zip) throws SanctException;

    public void importSlip(File f, boolean zip,  boolean force) throws SanctException;

    public void importSlip(String slip, boolean delaySave) throws SanctException;

    public void importSlip(LicensePackage slip, boolean overwrite) throws SanctException;

    /**
     * Likewise, writeSlipToFile(null) is ambiguous between the LicensePackage and String forms and
     * needs a cast.
     */
    public void writeSlipToFile(LicensePackage slip) throws SanctException;

    public void writeSlipToFile(String fn) throws SanctException;

    public boolean isActive(Product context);

    public File getRootDir();

    public File getDefaultDir();

    public File getInfoDir();

    public File getSlipImportDir();

    public boolean infoFileExists();

    public void setUserInfo(Registrant r);

    public Registrant getUserInfo();

    public int getSessionId();

    /**
     * Unlike the other getters here, getRegistrationKey can throw SanctException.
     */
    public int getRegistrationKey() throws SanctException;

    public Span getSpanHelper();

    /**
     * Both methods build a NetworkedLicense for a Product; the second also takes an EventHandler
     * and an autoFreeManual flag, and both can throw SanctException.
     */
    public NetworkedLicense createManualLicense(Product context) throws SanctException;

    public NetworkedLicense createLicense(Product context, EventHandler handler, boolean autoFreeManual) throws SanctException;

    public String getNetworkedErrorMsg(int errorCode);

    /**
     * Wizard and info editor overloads take either an owner Class, with an optional resource
     * prefix, or an Image icon; only launchWizard returns a boolean.
     */
    public boolean launchWizard(int productId, int skuId, Frame frame, Class ownerClass, String title);

    public boolean launchWizard(int productId, int skuId, Frame frame, Class ownerClass, String title, String resPrefix);

    public boolean launchWizard(int productId, int skuId, Frame frame, Image icon, String title);

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title);

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title, int width);

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title, String resPrefix);

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title, String resPrefix, int width);

    public void launchInfoEditor(int productId, int skuId, Frame frame, Image icon, String title);

    public void launchInfoEditor(int productId, int skuId, Frame frame, Image icon, String title, int width);

    public void launchTextWizard(int productID, int skuID);

    public String getTextWizardInstructions(int productID);

    /**
     * defaultAnswer is a boxed Boolean, so it can take null as well as true or false.
     */
    public boolean askTextWizardQuestion(String question, String noLabel, String yesLabel, Boolean defaultAnswer);

    /**
     * Both return a raw Vector; the remote form splits the address into two lines and adds an int
     * hashingMethod.
     */
    public Vector registerLocal(String serials, String name, String company, String phone, String address, String city, String state, String zipcode, String email);

    public Vector registerRemote(String serials, String name, String company, String phone, String addressLine1, String addressLine2, String city, String state, String zipcode, String email, int hashingMethod);

    public int updateDeployment(Product context, long maintExpiration, String updateLevel, String signature);

    public Product[] getProductInfoSetFiltered();

    public void configSilentActivation(boolean allowOverQuota, ILicenseRenewalListener renewalListener, ILicenseRenewalPreferences prefs, Set<Integer> families);

    public int compareProducts(Product product1, Product product2);

    public LicensePackage fromString(String data) throws SanctException;

    public boolean isExpirationMonitorThreadRunning();

    /**
     * The start methods return a boolean; the second overload adds an int interval.
     */
    public boolean startExpirationMonitorThread(List<Integer> families, IExpirationCallbackHandler callbackHandler);

    public boolean startExpirationMonitorThread(List<Integer> families, IExpirationCallbackHandler callbackHandler, int interval);

    public void stopExpirationMonitorThread();

    public boolean isSubscriptionAndMaintenanceMonitorRunning();

    public void configureSubscriptionAndMaintenanceMonitor(Product product);

    public void getSubscriptionAndMaintenanceProductInfoSet(List<Product> products);

    /**
     * Both callback interfaces have nested factories that load the same class name by reflection
     * and cast it with asSubclass, so a single class must implement both interfaces for both
     * factories to succeed. Any other failure becomes SanctException(5001).
     */
    public boolean startSubscriptionAndMaintenanceMonitor(List<Integer> families, ILicenseVerificationCallback callback);

    public boolean startSubscriptionAndMaintenanceMonitor(List<Integer> families, ILicenseVerificationCallback c, IDebugLicenseVerificationCallback d);

    /**
     * The fullest overload adds the debug callback and an int polling interval to the families
     * list and the verification callback.
     */
    public boolean startSubscriptionAndMaintenanceMonitor(List<Integer> families, ILicenseVerificationCallback c, IDebugLicenseVerificationCallback d, int pollingInterval);

    public void stopSubscriptionAndMaintenanceMonitor();
}
