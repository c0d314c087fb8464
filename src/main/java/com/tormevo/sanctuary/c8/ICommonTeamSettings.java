/*
 * Groups string constants that licensing code reads: brand names, vendor names for the license
 * server, license file and directory names, the package prefix, and mail and web host names. Each
 * is a compile-time constant, so Java copies its value into the classes that use it. Those classes
 * must be recompiled to pick up a changed value.
 */
package com.tormevo.sanctuary.c8;

/**
 * Constants shared by the licensing code: brand names, license file names
 * and service addresses.
 */
public interface ICommonTeamSettings {

	//Brand names
    public static final String COMMON_TEAM = "Northwind";
    /**
     * DEV_NETWORK is built from this and COMMON_TEAM, so changing either value changes that string.
     */
    public static final String COMMON_TEAM_B = "Southbay";
    public static final String COMMON_TEAM_EMB = "Eastgate";
    /**
     * The String on the left turns the char into text, so the slash is concatenated; with two
     * chars on the left it would be numeric addition.
     */
    public static final String DEV_NETWORK = COMMON_TEAM + '/' + COMMON_TEAM_B + " Developer Network";
    
    public static final String COMMON_TEAM_LC = "embarcadero";
    
    //FlexLM values
    public static final String COMMON_TEAM_FLEXNET_TORMEVO_VENDOR_NAME = "borland";
    public static final String COMMON_TEAM_FLEXNET_EMBARCADERO_VENDOR_NAME = "embtcdgr";
    public static final String COMMON_TEAM_LS_CONFIG_ZIP_NAME = "embarcadero";
    /**
     * Both file names and the directory name start with a dot, which hides them on Unix-like
     * systems.
     */
    public static final String COMMON_TEAM_LICENSE_FILE = ".cg_license";
    public static final String TORMEVO_BAK_LICENSE_DEFAULT_NAME = ".cgb_license";
    
    //Licensing related constants and others
    public static final String DEFAULT_COMMON_TEAM_DIR = ".tormevo";

    /**
     * Ends with a dot, so a class name appended to it forms a fully qualified name.
     */
    public static final String COMMON_TEAM_PACKAGE = "com.tormevo.sanctuary.";

    public static final String COMMON_TEAM_EMAIL_REG = "reg@southbay.example";
    public static final String COMMON_TEAM_EMAIL_SERVER = "mailhost.southbay.example";
    public static final String COMMON_TEAM_ACCT_MGR_EMAIL = "accountmgr@southbay.example";
    /**
     * Suffixes start with the at sign and are appended to a user part to form an address.
     */
    public static final String COMMON_TEAM_SANCT_ADMIN_EMAIL_SUFFIX = "@northwind.example";
    public static final String COMMON_TEAM_SANCT_ADMIN_EMAIL_SUFFIX_B = "@southbay.example";
    public static final String COMMON_TEAM_SANCT_ADMIN_EMAIL_SUFFIX_EMB = "@eastgate.example";
    public static final String COMMON_TEAM_SANCTUARY_EMAIL = "sanctuary_team@southbay.example";

    public static final String COMMON_TEAM_HOME_URL = "http://www.northwind.example";
    public static final String COMMON_TEAM_WEB_REG_URL = "http://reg.northwind.example";
    /**
     * This value and the direct host carry no scheme, unlike the http and https values around
     * them, so callers must add the scheme themselves.
     */
    public static final String COMMON_TEAM_REGISTER_V1 = "register.northwind.example";
    public static final String COMMON_TEAM_COOKIE_DOMAIN = ".northwind.example";
     
    //Online reg
    public static final String COMMON_TEAM_DIRECT_URL = "license.northwind.example";
    public static final String COMMON_TEAM_SANCT_ADMIN_URL = "http://license-admin.northwind.example";
    public static final String COMMON_TEAM_SANCT_ADMIN_URL_B = "http://license-admin.southbay.example";
    public static final String COMMON_TEAM_NETWORK_URL = "http://members.northwind.example";
    public static final String COMMON_TEAM_EDIT_ACCOUNT_CGI = "https://members.northwind.example/editaccount.aspx";
    public static final String COMMON_TEAM_MUDDY_URL = "http://muddy.southbay.example";

    //Acronym of the developer network
    public static final String COMMON_TEAM_NETWORK_ACR = "CDN";
}
