package com.tormevo.sanctuary.c8;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Holds product configurations and license filters, and manipulates the
 * user preferences related to license selection.
 */
public class ProductConfiguration {

	//the singleton instance of this class.
	private final static ProductConfiguration INSTANCE = new ProductConfiguration();
	
	//a Map of List objects containing IProductConfigurationItem objects keyed off of the
	//product ID the config items are related to.
	private Map configurations = new ConcurrentHashMap();	
	/**
	 * Keyed by productId autoboxed to Integer. ConcurrentHashMap rejects null values, so putting a
	 * null filter or list throws.
	 */
	private Map licenseFilters = new ConcurrentHashMap();
	
	//the "Pile-O-Preferences" path that some of this data is stored in.
	public final static String LICENSE_SELECTION_PATH = "com/embarcadero/licenseselection";
	
	//the user-preference key for the "Show at Startup" checkbox.
	public final static String STARTUP_SHOW = "STARTUP_SHOW";
	
	public final static String RND_KEY = "_rndKey";
	
	//the single entry point (well, technically private constructor, but still single) accessor.
	public static ProductConfiguration getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns the application configuration for a product ID
	 * 
	 * @param productId the ID of the Product whose configurations should be returned.
	 * @return the configuration data structure for the specified product ID
	 */
	public List getConfigurations(int productId) {
		// Gives null when no configuration was set for the id.
		return (List) configurations.get(productId);	
	}

	/**
	 * Returns all configurations in the map
	 * 
	 * @return all configurations in the map
	 */
	public Map getConfigurations() {
		// Returns the live map, so callers' changes affect this instance.
		return configurations;
	}
	
	/**
	 * Sets a configuration for a product ID
	 * 
	 * @param productId the Product ID of the configuration data to store.
	 * @param conf the configuration data structure to store
	 */
	public void setConfiguration(int productId, List conf) {
		configurations.put(productId, conf);
	}
	
	/**
	 * Returns the ILicenseFilter object associated with the given product ID
	 * 
	 * @return the ILicenseFilter for the specified product ID
	 */
	public ILicenseFilter getLicenseFilter(int productId) {
		return (ILicenseFilter)licenseFilters.get(productId);	
	}

	/**
	 * Returns all licenseFilters in the map
	 * 
	 * @return all licenseFilters in the map
	 */
	public Map getLicenseFilters() {
		return licenseFilters;
	}
	
	/**
	 * Sets an ILicenseFilter for a product ID
	 * 
	 * @param productId the Product ID of the ILicenseFilter data to store.
	 * @param filter the license filter data structure to store
	 */
	public void setLicenseFilter(int productId, ILicenseFilter filter) {
		licenseFilters.put(productId, filter);
	}

	/**
	 * Returns the Product IDs of all of the available configurations
	 * 
	 * @return the Product IDs of all of the available configurations
	 */
	public int[] getProductIds() {
		// Keys are always Integer because every put autoboxes an int id. The result is a snapshot
		// in no defined order.
		Integer[] idKeys = (Integer[])configurations.keySet().toArray(new Integer[]{});
		int[] ids = new int[idKeys.length];
		
		for (int i=0; i<ids.length; i++) {
			ids[i] = idKeys[i].intValue();
		}
		
		return ids;
	}
	
	/**
	 * Returns whether or not the specified product id is "skuless" or not.  skuless is defined as the 
	 * situation where we don't display any skus for a given product and don't offer the option to the user 
	 * to (re)configure the value.
	 * 
	 * @param productId the product id to query about
	 * @return whether or not the product is "skuless" or not
	 */
	public boolean isSkuless(int productId) {
		// Only the first configuration item decides. An empty or absent list counts as not
		// skuless.
		List conf = (List)configurations.get(productId);
		if (conf != null && conf.size() > 0) {
			IProductConfigurationItem item = (IProductConfigurationItem)conf.get(0);
			return item.isSkuless();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Stores whether or not the "Show at Startup" checkbox is checked for the given product ID
	 * 
	 * @param startupSetting true = show at startup, false = don't show
	 * @param productId the product ID to store the user preference for
	 */
	public static void storeStartupShow(boolean startupSetting, int productId) {
		// node() creates the preference node if it is missing.
		Preferences prefs = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId);
		prefs.put(STARTUP_SHOW, Boolean.toString(startupSetting));

		try {
			// flush forces the value to the backing store. A failure is only printed, so the value
			// may be lost silently.
			prefs.flush();
		} catch (BackingStoreException bse) {
			bse.printStackTrace();
		}
	}
	
	/**
	 * Returns whether any of the provided Products IDs are to be shown at startup
	 * 
	 * @param productIds an array of Product IDs to be checked
	 * @return true if at least one Product ID is to be shown at startup, false if none are to be shown
	 */
	public static boolean shouldShowAtStartup(Integer[] productIds) {
		// Stops at the first id set to show. A null array throws, and an empty array gives false.
		for (Integer productId : productIds) {
			if (shouldShowAtStartup(productId.intValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns whether the user has requested to see the select license UI after startup for the given product
	 * 
	 * @param productId the product to consider
	 * @return true if the user has requested seeing the license selection dialog on startup, false otherwise
	 */
	public static boolean shouldShowAtStartup(Integer productId) {
		Preferences prefs = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId);
		// Defaults to false when the key has never been stored.
		return prefs.getBoolean(STARTUP_SHOW, false);
	}
	
	/**
	 * Forgets any previous selection the user has specified for the given product ID.
	 * 
	 * @param productId the product ID to forget
	 */
	public static void clearPreviousSelection(int productId) {
		Preferences prefs = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId);
		try {
			// clear removes all keys in this product's node, including the stored rndKey, not only
			// the startup choice.
			prefs.clear();
		} catch (BackingStoreException bse) {
			bse.printStackTrace();
		}		
	}
	
	/**
	 * Store the rndKey values for a given product
	 * 
	 * @param productId the product ID that the rndKey values are for
	 * @param rndKey the values that need to be stored
	 */
	public static void storeRndKey(int productId, String rndKey) {
		Preferences prefs = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId);
		// put rejects a null value, so a null rndKey throws here.
		prefs.put(RND_KEY, rndKey);

		try {
			prefs.flush();
		} catch (BackingStoreException bse) {
			bse.printStackTrace();
		}
	}

	/**
	 * Retrieve the most recently saved rndKey values for a given product
	 * 
	 * @param productId the product ID whose values need retrieving
	 * @return the rndKey values for the given product if they exist, null otherwise
	 */
	public static String getStoredRndKey(int productId) {
		// Gives null when no key has been stored.
		return Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId).get(RND_KEY, null);	
	}
	
	//prohibit instances being made from this class.
	private ProductConfiguration() {
		
	}
}
