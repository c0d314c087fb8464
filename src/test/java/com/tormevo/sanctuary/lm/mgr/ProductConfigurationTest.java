/*
 * Tests the shared ProductConfiguration instance in three areas: the skuless flag read from a
 * product's configuration items, the per-product license filter that SlipManager applies when it
 * lists products, and the selection preferences kept under the user preference root. setUp and
 * tearDown bracket each test. setUp finds the first node on the selection path that does not exist
 * yet. tearDown removes that node along with the ID_A configuration and filter, so the shared
 * instance and the user's preferences end as they began.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.Assert.*;

import com.tormevo.sanctuary.c8.ILicenseFilter;
import com.tormevo.sanctuary.c8.IProductConfigurationItem;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.c8.SanctLicenseManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Configurations, license filters as the store applies them, and the selection preferences. */
public class ProductConfigurationTest {

    /**
     * Product ids used only here: ID_A for configuration and filter entries, ID_B for the
     * preference nodes.
     */
    private static final int ID_A = 987601;
    private static final int ID_B = 987602;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getInstance hands every test the same object, so entries set here outlive the test unless
     * tearDown removes them.
     */
    private final ProductConfiguration config = ProductConfiguration.getInstance();
    /** The topmost preference node of the selection path this test creates, removed after. */
    private String createdNode = ProductConfiguration.LICENSE_SELECTION_PATH + "/" + ID_B;

    /**
     * Builds a configuration item whose isSkuless returns the given flag.
     */
    private static IProductConfigurationItem item(final boolean skuless) {
        return new IProductConfigurationItem() {
            public boolean isSkuless() { return skuless; }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Builds the path one segment at a time and keeps the shortest prefix that is absent, so
        // tearDown deletes only nodes this test brings into being; if every segment exists,
        // createdNode keeps the ID_B node set in its initializer.
        String node = null;
        for (String part : ProductConfiguration.LICENSE_SELECTION_PATH.split("/")) {
            node = (node == null) ? part : node + "/" + part;
            if (!Preferences.userRoot().nodeExists(node)) {
                createdNode = node;
                break;
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        config.getConfigurations().remove(ID_A);
        config.getLicenseFilters().remove(ID_A);
        final Preferences root = Preferences.userRoot();
        // Skipped when nothing was created, so a run that never stored preferences leaves the tree
        // as it was.
        if (root.nodeExists(createdNode)) {
            root.node(createdNode).flush(); // so that removing deletes the directories too
            root.node(createdNode).removeNode();
            root.flush();
        }
    }

    @Test
    public void firstConfigurationItemDecidesSkuless() {
        // An unknown id and an empty list both read as not skuless; with items, only the first
        // item's flag counts, as the two orderings of the same pair show.
        assertFalse(config.isSkuless(ID_A));
        config.setConfiguration(ID_A, Collections.emptyList());
        assertFalse(config.isSkuless(ID_A));
        config.setConfiguration(ID_A, Arrays.asList(item(true), item(false)));
        assertTrue(config.isSkuless(ID_A));
        config.setConfiguration(ID_A, Arrays.asList(item(false), item(true)));
        assertFalse(config.isSkuless(ID_A));
    }

    @Test
    public void storeShowsOnlyWhatTheFilterOfItsProductIdAccepts() throws Exception {
        final SlipManager manager = new SlipManager();
        manager.init(tmp.getRoot(), null, null, null, SanctLicenseManager.LOCK_USER);
        final OrderedProductInfo a1 = TestSlips.product("productid", "" + ID_A, "productsku", "1", "rndkey", "a1");
        final OrderedProductInfo a2 = TestSlips.product("productid", "" + ID_A, "productsku", "2", "rndkey", "a2");
        final OrderedProductInfo b1 = TestSlips.product("productid", "" + ID_B, "productsku", "1", "rndkey", "b1");
        assertTrue(manager.acceptSlip(TestSlips.slip(a1, a2, b1), null, false, SanctLicenseManager.FEATURE_ALL));
        // For ID_A only sku 2 passes, so a1 drops out; ID_B has no filter, so b1 stays, giving two
        // shown products.
        config.setLicenseFilter(ID_A, new ILicenseFilter() {
            public boolean accept(Product p) { return p.getSkuId() == 2; }
        });

        final List<Product> shown = Arrays.asList(manager.getProductInfoSetFiltered());
        assertEquals(2, shown.size());
        assertTrue(shown.contains(a2) && shown.contains(b1));
    }

    @Test
    public void selectionPreferencesAreKeptPerProductAndClearedTogether() {
        // Nothing stored yet for ID_B reads as false; after storing, clearPreviousSelection
        // removes the startup flag and the random key together.
        assertFalse(ProductConfiguration.shouldShowAtStartup(new Integer[] { ID_B }));
        ProductConfiguration.storeStartupShow(true, ID_B);
        ProductConfiguration.storeRndKey(ID_B, "b1");
        assertTrue(ProductConfiguration.shouldShowAtStartup(new Integer[] { ID_B }));
        assertEquals("b1", ProductConfiguration.getStoredRndKey(ID_B));

        ProductConfiguration.clearPreviousSelection(ID_B);
        assertFalse(ProductConfiguration.shouldShowAtStartup(ID_B));
        assertNull(ProductConfiguration.getStoredRndKey(ID_B));
    }
}
