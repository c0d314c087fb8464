/*
 * Tests how SlipManager creates networked licenses for a product accepted into a temporary store.
 * A FlexlmLicense or a BeliseLicense is picked from the product's styp entry, or from a license
 * file in the app-data directory. The tests also cover how BorrowerEventHandler passes license
 * events on to the caller's handler and records borrow data. Each test builds a product with
 * TestSlips and accepts it. It then checks the license's error codes, the "id:code" events the
 * Recorder collects, and the borrower that a fresh SlipManager reads back from disk.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.Assert.*;

import com.tormevo.sanctuary.c8.EventHandler;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.ServerHeartbeat;
import com.tormevo.sanctuary.el.belise.BeliseLicense;
import com.tormevo.sanctuary.el.flexlm.FlexlmLicense;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Networked licenses from the store, against the FLEXlm and ELC stand-ins. */
public class NetworkedLicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private File appData;
    private SlipManager manager;
    /**
     * JUnit creates a new test instance per test, so each test starts with an empty event list.
     */
    private final Recorder recorder = new Recorder();

    /** The caller's handler: records "id:code" and answers 7. */
    static class Recorder implements EventHandler {
        final List<String> events = new ArrayList<String>();

        public int handleEvent(int id, NetworkedLicense license, ServerHeartbeat heartbeat, int code) {
            // Every call is recorded in order; the fixed answer 7 lets tests see where the
            // handler's return value comes back as a status.
            events.add(id + ":" + code);
            return 7;
        }
    }

    /** The ELC stand-in holding an automatic borrow with a limit, which it cannot be asked for. */
    static class AutoBorrowed extends BeliseLicense {
        AutoBorrowed(OrderedProductInfo product, BorrowerEventHandler handler) { super(product, handler, false); }
        /**
         * These overrides make the license report an automatic borrow limited to 5000 ms, without
         * asking any server.
         */
        @Override public synchronized int getBorrowingType() { return BORROW_AUTO; }
        @Override public synchronized long getBorrowingLimit() { return 5000L; }
    }

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("root");
        appData = tmp.newFolder("appdata");
        manager = newManager();
    }

    private SlipManager newManager() throws SanctException {
        final SlipManager m = new SlipManager();
        // Each manager uses root as its store, appData as the default directory and root/info for
        // kept data, so a second manager over the same folders reads what the first stored.
        m.init(root, appData, new File(root, "info"), null, SanctLicenseManager.LOCK_USER);
        return m;
    }

    private OrderedProductInfo accept(String rndkey, String styp) throws SanctException {
        // rndkey, when given, is put in front of the list and styp after "|", so an absent key or
        // type leaves that entry out entirely.
        final List<String> a = new ArrayList<String>(Arrays.asList("productid", "1201", "productsku", "1",
            "product", "studio", "version", "1.0", "|"));
        if (rndkey != null) a.addAll(0, Arrays.asList("rndkey", rndkey));
        if (styp != null) a.addAll(Arrays.asList("styp", styp));
        final OrderedProductInfo p = TestSlips.product(a.toArray(new String[0]));
        // Fails the test unless the slip is accepted for all features.
        assertTrue(manager.acceptSlip(TestSlips.slip(p), null, false, SanctLicenseManager.FEATURE_ALL));
        return p;
    }

    /** The borrower kept for the key, as a new store reads it from the info directory. */
    private Borrower storedBorrower(String rndkey) throws SanctException {
        // A new manager reads from disk, so the assertions see what was written rather than the
        // first manager's memory.
        final SlipManager again = newManager();
        again.read();
        final OrderedProductInfo p = TestSlips.product("productid", "1201", "rndkey", rndkey);
        again.loadBorrower(p);
        return p.getBorrower();
    }

    @Test
    public void flexlmCheckoutFromServerIsRefusedWithNoConnection() throws Exception {
        final OrderedProductInfo p = accept("k1", "1");
        final NetworkedLicense license = manager.createManualLicense(p);
        assertTrue(license instanceof FlexlmLicense);
        assertSame(license, p.getLicense());
        // With nothing expected to listen on loopback port 27000, the checkout cannot connect.
        license.setHost("127.0.0.1");
        license.setPort(27000);

        assertEquals(NetworkedLicense.ERROR_NO_SERVER_CONNECTION, license.checkout());
        assertEquals(NetworkedLicense.ERROR_NO_SERVER_CONNECTION, license.getErrorCode());
        assertTrue(license.getErrorMessage(), license.getErrorMessage().startsWith("Cannot connect to the license server.(-15,"));
        assertEquals(NetworkedLicense.ERROR_NO_SERVER_CONNECTION, license.heartbeat()); // not connected: checks out
        // A checkin after the failed checkout still reports OK and resets the error code to OK.
        assertEquals(NetworkedLicense.OK, license.checkin());
        assertEquals(NetworkedLicense.OK, license.getErrorCode());
    }

    @Test
    public void flexlmLicenseFileInDefaultDirectoryMakesProductFlexlmAndIsRead() throws Exception {
        // A license file in appData makes the product Flexlm without any styp. Its only feature is
        // named other, so checkout finds no feature for this product.
        final FileWriter w = new FileWriter(new File(appData, FlexlmLicense.LICENSE_FILE_NAME));
        w.write("FEATURE other vendor 1.0 permanent uncounted HOSTID=ANY SIGN=0\n");
        w.close();
        final NetworkedLicense license = manager.createLicense(accept("k1", null), recorder, false);
        assertTrue(license instanceof FlexlmLicense);
        assertEquals(NetworkedLicense.ERROR_NO_LICENSE_ON_SERVER, license.checkout());
        assertTrue(license.getErrorMessage(), license.getErrorMessage().startsWith("No such feature exists in the license file.(-5,"));
    }

    @Test
    public void productWithoutLicenseServerGetsNoLicense() throws Exception {
        // With neither styp nor a license file, createLicense throws and no license is attached to
        // the product.
        final OrderedProductInfo p = accept("k1", null);
        try {
            manager.createLicense(p, recorder, false);
            fail("no license server");
        } catch (SanctException expected) {
            assertNull(p.getLicense());
        }
        assertEquals("An attempt to connect to the license server failed.",
                     manager.getNetworkedErrorMsg(NetworkedLicense.ERROR_NO_SERVER_CONNECTION));
        // A code without its own text maps to the generic "Unknown error." message.
        assertEquals("Unknown error.", manager.getNetworkedErrorMsg(99));
    }

    @Test
    public void elcCallsReachCallerAndBorrowIsKeptWithCounters() throws Exception {
        final OrderedProductInfo p = accept("k1", "0");
        final NetworkedLicense license = manager.createLicense(p, recorder, false);
        assertTrue(license instanceof BeliseLicense);
        assertSame(license, p.getLicense());

        assertEquals(NetworkedLicense.ERROR_NO_SERVER_CONNECTION, license.borrow(3600000L));
        assertEquals(NetworkedLicense.ERROR_NO_SERVER_CONNECTION, license.checkout());
        license.heartbeat();
        license.checkin();

        // One event is recorded per call in call order: borrow 16, checkout 0, heartbeat 10,
        // checkin 2, each with status 0.
        assertEquals(Arrays.asList("16:0", "0:0", "10:0", "2:0"), recorder.events);
        final Borrower kept = storedBorrower("k1");
        // The borrow's requested 3600000 ms is stored even though the server could not be reached.
        assertEquals(3600000L, kept.getBorrowedTime());
        assertEquals("" + NetworkedLicense.BORROW_MANUAL, kept.getEntries().getProperty("btype"));
        assertTrue(kept.getLastUsed() > 0);
    }

    @Test
    public void manualElcLicenseRecordsBorrowTerms() throws Exception {
        final NetworkedLicense license = manager.createManualLicense(accept("k1", "0"));
        license.borrow(90000L);
        final Borrower kept = storedBorrower("k1");
        assertEquals(90000L, kept.getBorrowedTime());
        assertEquals("" + NetworkedLicense.BORROW_MANUAL, kept.getEntries().getProperty("btype"));
        // A manual license also stores a license id entry with the borrow terms.
        assertNotNull(kept.getEntries().getProperty("lid"));
    }

    @Test
    public void autoBorrowIsRecordedOnCheckoutAndWhileBorrowingAndCheckinSendsExtraEvent() throws Exception {
        final OrderedProductInfo p = accept("k1", "0");
        final NetworkedLicense license = new AutoBorrowed(p, new BorrowerEventHandler(manager, recorder));
        p.setLicense(license);

        license.heartbeat(); // no borrow session yet: the use is recorded, the terms are not
        // With no btype entry, the borrow terms have not been written yet.
        assertFalse(storedBorrower("k1").getEntries().containsKey("btype"));
        license.checkout();
        // checkout stores the 5000 ms limit as the borrowed time.
        assertEquals(5000L, storedBorrower("k1").getBorrowedTime());
        license.checkin();
        // the delegate's answer to 1010 is the status of the checkin event
        assertEquals(Arrays.asList("10:0", "0:0", "1010:0", "2:7"), recorder.events);
    }

    @Test
    public void unknownMethodIsForwardedWithStatus2AndPlainOnesWith0() throws Exception {
        final OrderedProductInfo p = accept("k1", "0");
        final BorrowerEventHandler handler = new BorrowerEventHandler(manager, recorder);
        final NetworkedLicense license = new BeliseLicense(p, handler, false);
        // Unknown method 99 is passed on with status 2, and the caller's answer 7 is returned
        // unchanged.
        assertEquals(7, handler.handleProtocolEvent(99, license, null));
        handler.handleProtocolEvent(5, license, null);
        assertEquals(Arrays.asList("99:2", "5:0"), recorder.events);
        // Forwarding events alone stores no borrower on the product.
        assertNull(p.getBorrower());
    }

    @Test
    public void borrowThatCannotBeStoredClearsLicenseId() throws Exception {
        // Without rndkey the borrow has no key to be kept under. The license id set to 42 is
        // cleared to 0, and only the borrow event reaches the caller.
        final NetworkedLicense license = manager.createLicense(accept(null, "0"), recorder, false);
        license.setLicenseId(42L);
        license.borrow(1000L);
        assertEquals(0L, license.getLicenseId());
        assertEquals(Arrays.asList("16:0"), recorder.events);
    }
}
