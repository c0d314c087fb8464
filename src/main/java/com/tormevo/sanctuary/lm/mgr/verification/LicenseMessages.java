/*
 * Gathers the constants shared by the verification code: time units in milliseconds, a default
 * retry interval, configuration key names, and format templates for debug and user-facing
 * messages. Every debug template starts with a %s slot for a timestamp. LicenseVerificationThread
 * fills that slot with the current time rendered through "%tc" and passes the result to
 * PathUtil.format. The class holds only static final fields, so callers read the values directly.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

public class LicenseMessages {
	
	/**
	 * Minutes between verification checks when a thread is built without an interval or with a
	 * non-positive one. LicenseVerificationThread multiplies it by MILLIS_PER_MINUTE_VALUE, so 120
	 * becomes a wait of 7,200,000 ms.
	 */
	public static final int DEFAULT_RETRY_MINUTES = 120;
	/**
	 * Built from the smaller units: 24 × 3,600,000 = 86,400,000, and the hour is 60 × 60,000 =
	 * 3,600,000.
	 */
	public static final int MILLIS_PER_DAY = 86400000;
	public static final int MILLIS_PER_HOUR = 3600000;
	/**
	 * Interval minutes are multiplied by this value in int arithmetic, so the product stays in
	 * range only for intervals up to 35,791 minutes.
	 */
	public static final int MILLIS_PER_MINUTE_VALUE = 60000;
	public static final int MILLIS_PER_SECOND = 1000;
	
	public static final String DATE_FORMAT = "dd/mm/yyyy";
	public static final String LANGUAGE = "en";
	public static final String CONFIG_FILE_NAME = "license-manager.INI";

	public static final String EXPORT_DETAILS_KEY = "Export-LM-Details";
	public static final String EXPORT_DETAILS_PATH_KEY = "ExportDetailsFilePath";
	public static final String SHOW_EXPLORER_KEY = "ShowExplorer";
	
	// debug messages
	public static final String MSG_VERIFICATION_STARTED = "[%s] DEBUG: License verification thread has started.  The following ids have been submitted to Subscription Monitor: %s";
	public static final String PRODUCT_ID_PREFIX = "ProductID=>";
	public static final String MSG_VERIFICATION_EXITED = "[%s] DEBUG: License Verification thread has exited.";
	public static final String MSG_SERVICE_CALLED = "[%s] DEBUG: Call to verify license service has been made. Timer: %d millis.";
	public static final String MSG_SERVICE_RESPONSE = "[%s] DEBUG: Service Response For Serial %s:";
	public static final String MSG_SERVICE_ERROR_CODE = "[%s] DEBUG: Service Response Error Code (0 - Succeeds): %d";
	public static final String MSG_SERVICE_ERROR_MESSAGE = "[%s] DEBUG: Service Response Error Message: %s";
	public static final String MSG_NEXT_VERIFICATION = "[%s] DEBUG: No license verification call is necessary at this time.  Next verification call will be made on %s.";
	public static final String MSG_SAVE_UPDATES_FAILED = "[%s] DEBUG: An exception occurred while calling SaveLicenseUpdatesToDisk.";
	public static final String MSG_DOWNLOAD_FAILED = "[%s] DEBUG: The license update procedure failed to download a license. Please attempt to download using the following serial number %s at %s";
	public static final String MSG_CONNECTION_FAILED = "[%s] DEBUG: The connection to SRS failed.  This is a primary license, therefore this connection error is ignored.";
	/**
	 * Sent through debugMessage when the client is not ready, just before the thread shuts down
	 * without running a check.
	 */
	public static final String MSG_INVALID_PARAMETERS = "[%s] DEBUG: Parameters passed to license verification client (SlipManager, Product ID list) must be set appropriately.";
	public static final String MSG_LICENSE_UPDATED = "[%s] DEBUG: A license for this product was recently updated.  Please note that new licenses are available through this update.";
	
	// urls
	public static final String VERIFICATION_SERVICE_URL = "https://license.acme.example/srs6/serv/urn:verificationservices.wsdl";
	public static final String ACTIVATION_URL = "https://reg.acme.example/srs6/activation.jsp?serialNumber=%s&key=%d";
	
	// user messages
	public static final String MSG_OFFLINE_RECONNECT = "This license requires that this machine can access Acme licensing servers while using the product.  You have until %s to reconnect at which point the product will shutdown.";
	public static final String MSG_OFFLINE_GRACE_EXPIRED = "This license requires that this machine can access Acme licensing servers while using the product.  The offline grace period for this product has expired.";
	public static final String MSG_SERVERS_UNREACHABLE = "The Acme licensing servers could not be reached from this machine.  Additional serial number details can be found by going to: https://reg.acme.example/srs6/activation.jsp";
	/**
	 * %s takes the license name and %d takes the day count as an integer, so ("ABC", 14) yields
	 * "...will expire in 14 days."
	 */
	public static final String MSG_SUBSCRIPTION_EXPIRING = "The subscription period associated with the license, %s, will expire in %d days.  You should renew your subscription in order to continue receiving automatic product license updates";
	public static final String MSG_LICENSE_EXPIRING = "The license, %s, will expire in %d days.  In order to continue using this product after the expiration date has passed, you must either renew your license or purchase a new one.";
	
	public static final String MSG_NO_UPDATES_FOUND = "There were no license updates found related to licenses on your system.";
	public static final String MSG_NO_LICENSES_AVAILABLE = "There are currently no licenses available for update.";

}
