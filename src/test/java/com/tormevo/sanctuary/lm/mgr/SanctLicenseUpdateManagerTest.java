/*
 * Drives SanctLicenseUpdateManager against a local HTTP serial service started for each test, and
 * in one test also against a license verification endpoint. Each test builds a store on a
 * temporary root and places licenses in it with accept. It then calls either checkForUpdates0 and
 * update0, or checkForUpdates and update, the path that verifies subscriptions. It reads the
 * per-license and "global" errors from the response. newStore, accept and portOf are static so the
 * registration tests reuse them.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.tormevo.sanctuary.c8.ILicenseUpdateError;
import com.tormevo.sanctuary.c8.ILicenseUpdatePreferences;
import com.tormevo.sanctuary.c8.ILicenseUpdateRequestProfile;
import com.tormevo.sanctuary.c8.ILicenseUpdateResponse;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.Endpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LicenseVerificationServer;
import standin.SerialServiceServer;

/**
 * License updates through SanctLicenseUpdateManager, online against the serial service stand-in
 * and locally against the verification stand-in. Products enter the store behind the licence check.
 */
public class SanctLicenseUpdateManagerTest {

    /**
     * Last update 0 and check interval 0; without preferences the store lists no updateable
     * products, as the store tests show.
     */
    static final ILicenseUpdatePreferences PREFS = new ILicenseUpdatePreferences() {
        public long getLastUpdate() { return 0; }
        public long getUpdateLicenseCheckInterval() { return 0; }
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SanctLicenseUpdateManager updater = new SanctLicenseUpdateManager();
    private SlipManager slm;
    /**
     * Set to null by a test that stops the service itself, so tearDown skips it.
     */
    private HttpServer service;

    /** The store on a temp root, with update preferences set. */
    static SlipManager newStore(File root) throws SanctException {
        // LOCK_USER ties the store to the current user; with null directories the default and
        // import directories fall back to the root, as the store tests show.
        final SlipManager slm = new SlipManager();
        slm.init(root, null, null, null, SanctLicenseManager.LOCK_USER);
        slm.setLicenseUpdatePreferences(PREFS);
        return slm;
    }

    /**
     * Puts a one-product slip behind the licence check: its own host product, locked ("locflag").
     *
     * @param attributes custom pairs, or standard pairs, "|", custom pairs
     */
    static OrderedProductInfo accept(SlipManager slm, int id, String serial, String... attributes) throws SanctException {
        // Example: ("sub.expdate", "0") has no "|", so indexOf gives -1, no standard pairs are
        // taken and both strings land after locflag as custom; with ("silent_activation", "1",
        // "|", "contactid", "c1") the first two are standard and the last two custom.
        final List<String> given = Arrays.asList(attributes);
        final int bar = given.indexOf("|");
        // Host id and sku equal the product's own, so each license is its own host product; serial
        // and key k<id> let the updater find it by serial.
        final List<String> a = new ArrayList<String>(Arrays.asList("productid", "" + id, "productsku", "1",
            "hostpid", "" + id, "hostskuid", "1", "title", "Studio " + id, "termtype", "0", "serialno", serial,
            "rndkey", "k" + id));
        a.addAll(given.subList(0, Math.max(bar, 0)));
        // locflag 1 always opens the custom section; in the store tests it is what makes a product
        // updateable.
        a.addAll(Arrays.asList("|", "locflag", "1"));
        a.addAll(given.subList(bar + 1, given.size()));
        final OrderedProductInfo p = TestSlips.product(a.toArray(new String[0]));
        // Fails the test when acceptSlip refuses, for example when the store already holds a newer
        // copy of the license.
        assertTrue(slm.acceptSlip(TestSlips.slip(p), new File(slm.getRootDir(), id + ".slip").getPath(), false,
                                  SanctLicenseManager.FEATURE_ALL));
        return p;
    }

    static int portOf(String property) {
        // The port comes from the URL in the named system property; a URL without a port gives -1.
        return URI.create(System.getProperty(property)).getPort();
    }

    @Before
    public void setUp() throws Exception {
        slm = newStore(tmp.newFolder("root"));
        // The service listens on the port of the URL the updater is configured with, so calls
        // reach it with no further setup.
        service = SerialServiceServer.start(portOf("sanctuary.serialservice.url"));
    }

    @After
    public void tearDown() {
        if (service != null) service.stop(0);
    }

    private static void assertError(ILicenseUpdateResponse response, String id, int code) {
        final ILicenseUpdateError error = response.getError(id);
        assertNotNull("no error under " + id, error);
        assertEquals(code, error.getLastErrorCode());
        assertNotNull(error.getLastErrorMessage());
    }

    @Test
    public void checkForUpdates0ReadsTheServicesRefusalOfEachLicense() throws Exception {
        accept(slm, 1201, "ABC2-DE34-FGHJ", "styp", "0");                  // enterprise: needs no contact
        // 1202 carries contact c2 instead of styp 0; the service refuses both licenses.
        accept(slm, 1202, "ABC2-DE34-KLMN", "contactid", "c2");
        final ILicenseUpdateResponse r = updater.checkForUpdates0(slm, new String[] { "ABC2-DE34-FGHJ", "ABC2-DE34-KLMN" });
        final ILicenseUpdateRequestProfile[] sent = r.getLinkedRequest().getProfiles();
        // One profile per serial, in the order the serials were passed.
        assertEquals(2, sent.length);
        // request type (7th field): 4 for the enterprise license only
        assertEquals("4", sent[0].toString().split(":_:")[6]);
        assertEquals("0", sent[1].toString().split(":_:")[6]);
        assertError(r, "ABC2-DE34-FGHJ", SerialServiceServer.UPDATE_REFUSED);
        // The refusal text names the license; no global error means the service answered each
        // license separately.
        assertEquals("The license server refused the update of license ABC2-DE34-KLMN.",
                     r.getError("ABC2-DE34-KLMN").getLastErrorMessage());
        assertNull(r.getError("global"));
    }

    @Test
    public void update0PostsOnlyTheLicensesWithASession() throws Exception {
        accept(slm, 1201, "ABC2-DE34-FGHJ", "contactid", "c1");
        accept(slm, 1202, "ABC2-DE34-KLMN", "contactid", "c2");
        // A fresh response linked to the check's request, with a session only for FGHJ, so update0
        // posts FGHJ alone and KLMN gets no error entry.
        final ILicenseUpdateResponse check = new SanctLicenseUpdateResponse();
        check.linkRequest(updater.checkForUpdates0(slm, new String[] { "ABC2-DE34-FGHJ", "ABC2-DE34-KLMN" }).getLinkedRequest());
        check.addSession(new UpdateSession("Studio", null, 7, "ABC2-DE34-FGHJ"));
        final ILicenseUpdateResponse r = updater.update0(check, slm);
        assertError(r, "ABC2-DE34-FGHJ", SerialServiceServer.UPDATE_REFUSED);
        assertNull(r.getError("ABC2-DE34-KLMN"));
        // no session at all: the service gets no license and says so
        final ILicenseUpdateResponse none = updater.update0(
            updater.checkForUpdates0(slm, new String[] { "ABC2-DE34-KLMN" }), slm);
        assertError(none, "global", SerialServiceServer.NOT_PROCESSED);
    }

    @Test
    public void checkForUpdatesAndUpdateVerifyEachSubscriptionAndCopyTheRefusal() throws Exception {
        // Contact c1 and a sub.expdate entry keep this license clear of the codes 25 and 22 that a
        // missing contact or subscription gets in the next test.
        accept(slm, 1201, "ABC2-DE34-FGHJ", "contactid", "c1", "sub.expdate", "0");
        // The verification endpoint listens on the port of webservice.client.url and is stopped in
        // finally, so a failing assertion does not leave the port bound.
        final Endpoint verification = LicenseVerificationServer.start(portOf("webservice.client.url"));
        try {
            // checkForUpdates yields a session for the license, which update then sends; the
            // verification refuses it and the refusal is copied into the global error.
            final ILicenseUpdateResponse check = updater.checkForUpdates(slm, new String[] { "ABC2-DE34-FGHJ" });
            assertEquals("ABC2-DE34-FGHJ", check.getSessions()[0].getLicenseIdentifier());
            final ILicenseUpdateResponse r = updater.update(check, slm);
            final ILicenseUpdateError e = r.getError("global");
            assertEquals(LicenseVerificationServer.REFUSED_PRIMARY, e.getLastErrorCode());
            assertTrue(e.toString(), e.toString().startsWith("The license server refused license ABC2-DE34-FGHJ"));
        } finally {
            verification.stop();
        }
    }

    @Test
    public void eachFaultyLicenseGetsItsErrorBesideTheOthers() throws Exception {
        accept(slm, 1201, "ABC2-DE34-FGHJ", "sub.expdate", "0");           // no contact id
        accept(slm, 1202, "ABC2-DE34-KLMN", "contactid", "c2");           // no subscription
        // An unknown serial, one without contact id and one without subscription: each gets its
        // own error while the others are still processed.
        final String[] ids = { "ZZZZ-ZZZZ", "ABC2-DE34-FGHJ", "ABC2-DE34-KLMN" };
        final ILicenseUpdateResponse online = updater.checkForUpdates0(slm, ids);
        assertError(online, "ZZZZ-ZZZZ", 22);
        assertError(online, "ABC2-DE34-FGHJ", 25);
        assertError(online, "ABC2-DE34-KLMN", SerialServiceServer.UPDATE_REFUSED);
        // The verifying path refuses KLMN with 22 before any session is made, so no sessions come
        // back.
        final ILicenseUpdateResponse local = updater.checkForUpdates(slm, ids);
        assertError(local, "ZZZZ-ZZZZ", 22);
        assertError(local, "ABC2-DE34-FGHJ", 25);
        assertError(local, "ABC2-DE34-KLMN", 22);
        assertEquals(0, local.getSessions().length);
    }

    @Test
    public void noManagerOrNoLicenseGivesAGlobalError() {
        final String[] ids = { "ABC2-DE34-FGHJ" };
        // Each entry point given a null manager reports 22 under "global" instead of throwing; an
        // empty serial list gives 1.
        assertError(updater.checkForUpdates0(null, ids), "global", 22);
        assertError(updater.checkForUpdates(null, ids), "global", 22);
        assertError(updater.update0(new SanctLicenseUpdateResponse(), null), "global", 22);
        assertError(updater.update(new SanctLicenseUpdateResponse(), null), "global", 22);
        assertError(updater.checkForUpdates0(slm, new String[0]), "global", 1);
    }

    @Test
    public void anUnreachableServiceGivesAConnectionErrorThatUpdate0Keeps() throws Exception {
        accept(slm, 1201, "ABC2-DE34-FGHJ", "contactid", "c1");
        // With the service stopped the check fails with code 4, and update0 keeps that global
        // error instead of replacing it.
        service.stop(0);
        service = null;
        final ILicenseUpdateResponse check = updater.checkForUpdates0(slm, new String[] { "ABC2-DE34-FGHJ" });
        assertError(check, "global", 4);
        assertError(updater.update0(check, slm), "global", 4);
    }

    @Test
    public void responseSurvivesItsTextForm() throws Exception {
        // Carries a session for FGHJ with update level 7, a license set and an error for KLMN, all
        // of which must survive toProperties followed by fromProperties.
        final SanctLicenseUpdateResponse r = new SanctLicenseUpdateResponse(true, "Suite", 7, 2, "tok", "pw", "<p>7</p>", "ABC2-DE34-FGHJ");
        // The test expects the license bits back starting at the first dash, without the two
        // leading characters.
        r.set(true, "xx-----\nAAAA\n-----\n", 2, 2);
        // The encoded message must read back as "refused", as the last assertion checks.
        r.set(10001, "{b64}cmVmdXNlZA==", "ABC2-DE34-KLMN");
        final SanctLicenseUpdateResponse back = new SanctLicenseUpdateResponse();
        back.fromProperties(r.toProperties());
        assertTrue(back.isUpdateAvailable());
        assertEquals(2, back.getUpdateType());
        assertEquals("tok", back.getSecurityToken());
        assertEquals("pw", back.getPassword());
        assertEquals(r.getSession("ABC2-DE34-FGHJ").toString(), back.getSession("ABC2-DE34-FGHJ").toString());
        assertEquals("7", back.getSession("ABC2-DE34-FGHJ").getUpdateLevel());
        assertEquals("-----\nAAAA\n-----\n", back.getLicenses()[0].getLicenseBits());
        assertEquals(r.getError("ABC2-DE34-KLMN"), back.getError("ABC2-DE34-KLMN"));
        assertEquals("refused", back.getError("ABC2-DE34-KLMN").getLastErrorMessage());
    }

    @Test
    public void refreshLMStampsTheSerialsProductsAndImportsOnlyVerifiedSlips() throws Exception {
        final OrderedProductInfo p = accept(slm, 1201, "ABC2-DE34-FGHJ", "contactid", "c1");
        // refreshLM given a serial sets the last update time of that serial's product to the
        // current time or later.
        final long before = System.currentTimeMillis();
        updater.refreshLM(slm, "ABC2-DE34-FGHJ");
        assertTrue(p.getLastUpdateTime() >= before);
        // A TestSlips slip carries no vendor signature; refreshLM refuses it with 7013, stores no
        // product 1300 and leaves no .slip file in the root.
        final SignedSlip unsigned = TestSlips.slip(TestSlips.product("productid", "1300", "productsku", "1",
            "serialno", "ABC2-DE34-TUVW", "rndkey", "k1300", "termtype", "0"));
        try {
            updater.refreshLM(slm, unsigned);
            fail("an unsigned slip was imported");
        } catch (SanctException e) {
            assertEquals(7013, e.getCode());
        }
        assertNull(slm.getProductInfo(1300, 1));
        assertEquals(0, slm.getRootDir().listFiles((d, n) -> n.endsWith(".slip")).length);
    }
}
