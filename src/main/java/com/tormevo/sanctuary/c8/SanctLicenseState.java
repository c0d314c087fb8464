/*
 * Contract for one registration session: the init overloads bind a SanctLicenseManager, a
 * registration method and a scenario, and optionally serials, member ids, an additional data file
 * and an IRegistrationListener. doRegister reports success as a boolean, and the last error code,
 * message and index can be read afterwards. The session also holds proxy settings, user and member
 * info, imported slips, product names and logging switches. The int constants name registration
 * choices and result codes.
 */
package com.tormevo.sanctuary.c8;

import java.io.File;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;

public interface SanctLicenseState {
    /**
     * The registration values run from 1 to 9 with no gaps, so 0 matches none of them.
     */
    public static final int REGISTER_SERIAL            = 1;
    public static final int REGISTER_IMPORT            = 2;
    public static final int REGISTER_LATER             = 3;

    public static final int REGISTER_BY_INTERNET       = 4;
    public static final int REGISTER_BY_EMAIL          = 5;
    public static final int REGISTER_BY_WEB            = 6;
    public static final int REGISTER_BY_PHONE          = 7;

    public static final int REGISTER_BY_SLIP           = 8;
    public static final int REGISTER_PASTE             = 9;


    /**
     * Result codes are sparse: VALID_SERIAL is 0, there is no 6, and ERROR_EXPIRED jumps to 301,
     * so check codes one by one rather than as a range.
     */
    public static final int VALID_SERIAL         = 0;
    public static final int ERROR_INTERNAL       = 1;
    public static final int ERROR_CONNECTING     = 2;
    public static final int ERROR_PROXY          = 3;

    public static final int ERROR_INVALID_LIC    = 4;
    public static final int ERROR_INVALID_SERIAL = 5;

    public static final int ERROR_ALREADY_REG    = 7;

    public static final int ERROR_MISSING_DATA   = 8;

    public static final int ERROR_EXPIRED        = 301;

    public void init(SanctLicenseManager mgr, int registrationMethod, int scenario);

    public void init(SanctLicenseManager mgr, int registrationMethod, int scenario, SerialNumber[] serials);

    public void init(SanctLicenseManager manager, int[] membersToRegister, int registrationMethod, int scenario, SerialNumber[] serialSet, File additionalData);

    /**
     * Only this overload takes an IRegistrationListener, whose notifyCompletion receives a manager
     * and an int return code.
     */
    public void init(SanctLicenseManager manager, int[] membersToRegister, int registrationMethod, int scenario, SerialNumber[] serialSet, File additionalData, IRegistrationListener l);

    public boolean doRegister();

    public void shutDown();

    public int getSessionCode();

    public int getLastErrorCode();

    public SerialNumber[] getSerialSet();

    public Vector getImportedSlips();

    public String getLastError();

    public int getLastErrorIndex();

    public boolean canRegisterLater();

    public boolean getRegistered();

    public void setRegistered(boolean b);

    public boolean getSaveData();

    public void setSaveData(boolean b);

    public void removeSerial(String s);

    /**
     * Proxy settings are all passed as Strings, including the port.
     */
    public void setProxyHost(String s);

    public void setProxyPort(String s);

    public void setProxyUserName(String s);

    public void setProxyPassword(String s);

    public void setUnregisteredSerial(String s);

    public boolean isSerialForProduct(String serial);

    public int getRegistrationMethod();

    public void setRegistrationMethod(int registrationMethod);

    public String getDataBlock(String s);

    public void setExistingMember(boolean b);

    public String getSummary(int skuId, boolean shortname);

    public Vector getProductNames();

    public String getHostProductName();

    public String getPackageName();

    public void setMemberStatus(boolean member);

    public SerialNumber[] getUnregisteredSerialSet();

    public int getSerialStatus(String serial);

    public File getPrivacyFile();

    public File getListFile(String locale);

    public void importSlip(File f) throws SanctException;

    public void importSlip(String s)  throws SanctException;

    /**
     * Unlike the two void importSlip forms, this one returns the Products the import produced.
     */
    public Collection<Product> importSlipAndGetImportedProducts(File f)  throws SanctException;

    public boolean isHostProductRegistered();

    public boolean isRegisteredProductInFamily();

    public String getWebRegUrl();

    public String getEmailAddress();

    public String smtpBreakup(String s);

    public boolean isValidEmailFormat(String s);

    public Registrant getUserInfo();

    public void setUserInfo(Registrant r);

    public boolean isUserInfo();

    public boolean isMemberInfo();

    /**
     * Logging is turned on and off by this pair of calls.
     */
    public void startLogging();

    public void stopLogging();

    public void setRegisterOnly(boolean b);

    public boolean isRegisterOnly();

    /**
     * Caller ids are available as a String, an int array, or a single int.
     */
    public String getCallerIdsAsString();

    public int[] getCallerIds();

    public int getCallerId();

    public Properties getAdditionalInfo();
}
