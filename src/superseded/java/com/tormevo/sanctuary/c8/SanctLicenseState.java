package com.tormevo.sanctuary.c8;

import java.io.File;
import java.util.Vector;

/**
 * Adapts the state of Sanctuary licensing to the UI components.
 * <p>
 * The SanctLicenseState interface provides an abstract set of methods for components to use during registration.
 */
public interface SanctLicenseState {

  /**
   * Registration method codes, stored and read back through setRegistrationMethod and
   * getRegistrationMethod; values run 1 to 9 with no zero, so zero is never one of these methods.
   */
  public static final int  REGISTER_SERIAL      = 1,
                           REGISTER_IMPORT      = 2,
                           REGISTER_LATER       = 3,
                           REGISTER_BY_INTERNET = 4,
                           REGISTER_BY_EMAIL    = 5,
                           REGISTER_BY_WEB      = 6,
                           REGISTER_BY_PHONE    = 7,
                           REGISTER_BY_SLIP     = 8,
                           REGISTER_PASTE       = 9; // registration methods


  /**
   * Validation result codes: zero means a valid serial and every nonzero value is an error; six is
   * not defined, so code that switches on these values should not assume the range is contiguous.
   */
  public static final int  VALID_SERIAL         = 0,
                           ERROR_INTERNAL       = 1,
                           ERROR_CONNECTING     = 2,
                           ERROR_PROXY          = 3,
                           ERROR_INVALID_LIC    = 4,
                           ERROR_INVALID_SERIAL = 5,
                           ERROR_ALREADY_REG    = 7,
                           ERROR_MISSING_DATA   = 8; // serial validation errors


  /**
   * Three init overloads; a caller picks the one that matches how many products and serials are
   * known up front.
   */
  public void   init      (SanctLicenseManager licMgr, int productID, int usageType);

  public void   init      (SanctLicenseManager licMgr, int productID, int usageType,
                           SerialNumber[] serialSet);

  /**
   * Multi-product form: prodIDSet lists every product to register, while hostProductID and
   * hostSerialFile describe the host product that isHostProductRegistered reports on.
   */
  public void   init      (SanctLicenseManager licMgr, int[] prodIDSet,
                           int hostProductID, int usageType, SerialNumber[] serialSet,
                           File hostSerialFile);

  /**
   * Runs registration with the current method and settings; on false, getLastErrorCode,
   * getLastError and getLastErrorIndex describe the failure.
   */
  public boolean doRegister();


  public void shutDown();

  public int           getSessionCode();
  /**
   * Returns one of the validation codes declared above.
   */
  public int           getLastErrorCode();
  public SerialNumber[]getSerialSet();
  public Vector        getImportedSlips();
  public String        getLastError();
  public int           getLastErrorIndex();

  public boolean canRegisterLater();
  /**
   * Getter and setter share one flag, so setRegistered changes what getRegistered reports
   * afterwards.
   */
  public boolean getRegistered();           // true if product has been registered
  public void    setRegistered(boolean r);  // true if product has been registered
  public boolean getSaveData();
  public void    setSaveData(boolean b);

  public void    removeSerial(String serial);
  public void    setProxyHost(String host);
  public void    setProxyPort(String port);
  public void    setProxyUserName(String name);
  public void    setProxyPassword(String pw);
  public void    setUnregisteredSerial(String serial);

  public boolean isSerialForProduct(String serial);

  public int     getRegistrationMethod();
  public void    setRegistrationMethod(int method);

  public String  getDataBlock(String prefix);
  public void    setExistingMember(boolean b);

  public String  getSummary(int serialFormat, boolean savingOK);
  public Vector  getProductNames();
  public String  getHostProductName();
  public String  getPackageName();
  public void    setMemberStatus(boolean memberStatus);
  public SerialNumber[]
                 getUnregisteredSerialSet();
  public int     getSerialStatus(String serial);

  public File    getPrivacyFile();
  public File    getListFile (String filename);

  /**
   * Two import forms: one reads a slip file, the other takes its contents as a data block; both
   * throw SanctException.
   */
  public void    importSlip(File importFile) throws SanctException;
  public void    importSlip(String dataBlock) throws SanctException;
  public boolean isHostProductRegistered();

  // method is intended for use in Unified Register mode (within family)
  // to determine whether the initial productID is registered, or
  // to determine whether any registered product is within family, or
  // whether no products are registered
  public boolean isRegisteredProductInFamily();
  public String  getWebRegUrl();
  public String  getEmailAddress();
  public String  smtpBreakup(String host);
  public boolean isValidEmailFormat(String email);

  public Registrant getUserInfo();
  public void       setUserInfo(Registrant newInfo);

  public boolean isUserInfo();      // method to determine whether there is non-cancelled user information data
  public boolean isMemberInfo();    // method to determine whether there is non-cancelled member information data

  public void   startLogging();
  public void   stopLogging();

  public void   setRegisterOnly(boolean b);
  public boolean isRegisterOnly();

  public String  getCallerIdsAsString();
}
