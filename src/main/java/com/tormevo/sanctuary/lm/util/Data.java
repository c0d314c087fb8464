/*
 * Shared constants for the license-management code: character encodings for slips, data blocks and
 * responses, file and directory names, user-facing field labels, and the parameter names of an
 * update-site query. Most values are compile-time strings. The label fields are instead read
 * through Messages.getString when the class initializes, so they reflect the locale at that
 * moment, and an exception thrown there would surface as a class initialization error.
 */
package com.tormevo.sanctuary.lm.util;

public class Data {

    private static final String LATIN1_ENCODING                     = "ISO-8859-1";
    private static final String UTF8_ENCODING                       = "UTF-8";

    /**
     * Slips and data blocks use UTF-8 while responses use ISO-8859-1; whatever encodes and decodes
     * the same bytes must use the same constant.
     */
    public static final String ENCODE_SLIPS                         = UTF8_ENCODING;
    public static final String ENCODE_DATABLOCK                     = UTF8_ENCODING;
    public static final String ENCODE_RESPONSE                      = LATIN1_ENCODING;

    public static final String ACTIVATION_SLIP						= "reg";
    public static final String DEFAULT_SLIP							= "def";
    public static final String HIDDEN_SLIP							= ".";

    public static final String INFO_DIR		                        = ".licenses";
    public static final String INFO			                        = "examplevendor";
    public static final String INFO_EXT                             = ".lic";
    public static final String SLIP_EXT                             = ".slip";

    public static final String TXT_EXT                              = ".txt";
    public static final String EML_EXT                              = ".eml";

    /**
     * These names are built from INFO, so changing INFO renames the package file and the license
     * file and changes the text of PKG_FILE_HDR together.
     */
    public static final String PACKAGE_FILE		                    = INFO + ".pkg";
    public static final String LICENSE_FILE                         = INFO + INFO_EXT;

    public static final String PKG_FILE_HDR                         = "Package Titles for licenses in " + LICENSE_FILE + " file";

    public static final String CORRUPTED                            = ".corrupted";

	/**
	 * Exactly 32 characters with no repeats; any position-to-character mapping built on it changes
	 * if the order changes.
	 */
	public static final String ALPHABET32							= "ABC2DE34FGHJKLM5NPQRST6U7VWX8YZ9";

	public static final String EmailId								= "emid";
	public static final String PhoneId								= "phid";
	public static final String LicenseHtml							= "license.html";
	public static final String MobileSet							= "mobileset";
	public static final String WebServices							= "webservices";
	/**
	 * Same text as the private delimiter LicenseLocator uses to build license file names.
	 */
	public static final String LicDelimiter							= "_";
	public static final String DefaultEmail							= "reg@examplevendor.example";
	public static final String DefaultUrl							= "http://reg.examplevendor.example";
	public static final String RegProperties						= "reg.properties";

	public static final String USER_HOME							= "user.home";
	public static final String USER_NAME                            = "user.name";
    /**
     * Kept as an unexpanded environment-variable reference; it is a path only once something
     * expands it.
     */
    public static final String ALL_USER_DIR                         = "%ALLUSERSPROFILE%";
    public static final String TORMEVO_DIR                         = "ExampleVendor";
	/**
	 * Same value as INFO_DIR; LicenseLocator.findLicenseDirectory appends it under the vendor
	 * folder in MODE_PLAIN.
	 */
	public static final String TORMEVO_LIC_DIR						= ".licenses";
    /**
     * Has the form of the csidl argument that WinDirectoryUtil.getFolderPath passes straight to
     * native code.
     */
    public static final int COMMON_APP_DATA_CSIDL                   = 35;
    public static final String VENDOR_CERT_PREFIX                   = "V";

    public static final String ADMINISTRATOR_USER                   = "Administrator";
    public static final String ROOT_USER                            = "root";

	/**
	 * Each label is loaded from the message bundle once, at class initialization, and the final
	 * fields are never reloaded, so a later locale change does not update them.
	 */
	public static final String FirstName							= Messages.getString("SanctuaryFirstName");
	public static final String LastName								= Messages.getString("SanctuaryLastName");
	public static final String Company								= Messages.getString("SanctuaryCompany");
	public static final String UserId					 		    = Messages.getString("SanctuaryLogin");
	public static final String Password								= Messages.getString("SanctuaryPassword");
	public static final String Email								= Messages.getString("SanctuaryEmail");
	public static final String JobTitle								= Messages.getString("SanctuaryTitle");
	public static final String Phone								= Messages.getString("SanctuaryPhone");
	public static final String Fax									= Messages.getString("SanctuaryFax");
	public static final String Address								= Messages.getString("SanctuaryAddress");
	public static final String City									= Messages.getString("SanctuaryCity");
	public static final String State								= Messages.getString("SanctuaryState");
	public static final String Region								= Messages.getString("SanctuaryRegion");
	public static final String PostalCode							= Messages.getString("SanctuaryCode");
	public static final String Country								= Messages.getString("SanctuaryCountry");
	public static final String Locale								= Messages.getString("SanctuaryLocale");
	public static final String Required								= Messages.getString("RequiredFields");

    public static final String UseProxy                             = Messages.getString("SanctuaryUsesProxy");
    public static final String ProxyHost                            = Messages.getString("SanctuaryHost");
    public static final String ProxyPort                            = Messages.getString("SanctuaryPort");

	public static final String NA								    = Messages.getString("SanctuaryNA");
	public static final String Star								    = "*";
	public static final String Stars								= "**********";

	public static final String titleEmail							= Messages.getString("titleMail");
	public static final String titlePhone							= Messages.getString("titlePhone");
	public static final String titleFax								= Messages.getString("titleFax");
	public static final String titlePostal						    = Messages.getString("titlePostal");
	public static final String titleCommunityNews					= Messages.getString("titleCommunityNews2");
	public static final String ContactByEmail						= Messages.getString("SanctuaryByMail");
	public static final String ContactByPhone						= Messages.getString("SanctuaryByPhone");
	public static final String ContactByFax							= Messages.getString("SanctuaryByFax");
	public static final String ContactByPostal						= Messages.getString("SanctuaryByPostal");
	public static final String CommunityNews						= Messages.getString("CommunityNews2");

	public static final String CORRUPTED_FILE						= Messages.getString("CorruptedLicenseFile");

    public static final String SLIP_DELIMITER                       = "-----";

	public static final String ADDON_PREFIX							= "ao_";

	// Company identifier
	public static int COMPANY_BORLAND								= 2;
	/**
	 * Unlike the rest of the class these two fields are not final, so their values are whatever
	 * was last assigned at run time.
	 */
	public static int COMPANY_TORMEVO								= 1;

	// Update site access info
    public static final String UPDATE_SITE_URL                      = "https://reg.examplevendor.example/srs6/el/license_update.jsp";
    public static final String UPD_URL_PARAM_LOGIN                  = "l";
    public static final String UPD_URL_PARAM_PWD                    = "p";
    public static final String UPD_URL_PARAM_CERTS                  = "certs";
    public static final char UPD_URL_PARAM_DELIM                    = '=';
    public static final char UPD_URL_QUERY_START                    = '?';
    public static final char UPD_URL_QUERY_APPEND                   = '&';
}
