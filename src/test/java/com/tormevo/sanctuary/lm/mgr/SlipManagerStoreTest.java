/*
 * Tests the store jobs of SlipManager on temporary root, default, info and import directories. The
 * jobs are init and its lock types, loading and renaming unusable files, and accepting slips into
 * the product, add-on and serial sets. They also include persistence through synch and read, file
 * locking, product queries, serial handling, writing and parsing slips, choosing the newer
 * license, borrower records, imports and the guarded variant. Tests build managers with manager(),
 * accept slips from TestSlips, and then check the sets and files the manager leaves behind. State
 * that must outlive a manager goes through synch and a later read on the same directories.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.Assert.*;

import com.tormevo.sanctuary.c8.ILicenseUpdatePreferences;
import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseState;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.util.Data;
import com.tormevo.sanctuary.lm.util.PathUtil;
import com.tormevo.sanctuary.util.FileMutex;
import com.tormevo.sanctuary.util.FileMutexFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The license store jobs of SlipManager. Slips built by TestSlips carry no vendor signature, so
 * every real entry point refuses them; the store jobs behind the check start at acceptSlip.
 */
public class SlipManagerStoreTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fresh per test; manager() passes all four.
     */
    private File root, app, info, imports;

    @Before public void dirs() throws Exception {
        root = tmp.newFolder("root");
        app = tmp.newFolder("app");
        info = tmp.newFolder("info");
        imports = tmp.newFolder("imports");
    }

    private SlipManager manager() throws SanctException {
        final SlipManager m = new SlipManager();
        // All four directories given explicitly, locked to the current user.
        m.init(root, app, info, imports, SlipManager.LOCK_USER);
        return m;
    }

    /** A product: id, sku, serial, random key, then more attribute pairs (custom after "|"). */
    private static OrderedProductInfo product(int id, int sku, String serial, String rk, String... more) {
        // Product name p<id> and permanent term type by default; the extra pairs come after them,
        // with custom ones after "|".
        final String[] base = { "productid", "" + id, "productsku", "" + sku, "serialno", serial, "rndkey", rk,
                                "product", "p" + id, "termtype", "0" };
        final String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return TestSlips.product(all);
    }

    private SignedSlip file(File dir, String name, OrderedProductInfo... products) throws Exception {
        // Writes the slip to dir/name and returns it, so its file path names that file.
        return TestSlips.write(TestSlips.slip(products), new File(dir, name));
    }

    /**
     * Runs call and expects a SanctException with the given code, showing the exception's message
     * on a mismatch; returning normally fails the test.
     */
    private static void assertCode(int code, Callable call) {
        try {
            call.run();
            fail("expected SanctException " + code);
        } catch (SanctException e) {
            assertEquals(e.getMessage(), code, e.getCode());
        }
    }

    /**
     * Lets method references and lambdas that throw SanctException be passed to assertCode.
     */
    private interface Callable { void run() throws SanctException; }

    /**
     * Set of the items, for comparisons that ignore order and duplicates.
     */
    @SafeVarargs private static <T> Set<Object> set(T... items) { return new HashSet<Object>(Arrays.asList(items)); }

    /**
     * Serial strings of the given serial numbers, as a set.
     */
    private static Set<Object> serials(SerialNumber[] items) { return set(Arrays.stream(items).map(SerialNumber::getSerial).toArray()); }

    @Test public void initSetsDirectoriesLockAndKeys() throws Exception {
        final SlipManager m = new SlipManager();
        // load before init fails with 7005; getRegistrationKey with no key set fails with 7004.
        assertCode(7005, m::load);
        m.init(root, app, info, imports, SlipManager.LOCK_USER);
        assertEquals(Arrays.asList(root, app, info, imports),
                     Arrays.asList(m.getRootDir(), m.getDefaultDir(), m.getInfoDir(), m.getSlipImportDir()));
        assertEquals(System.getProperty("user.name"), m.getLock());
        assertTrue(m.isUserLocked() && !m.isNodeLocked());
        assertCode(7004, m::getRegistrationKey);

        // The six-argument init sets the registration key; LOCK_USER_NODE joins user and host name
        // with "@".
        m.init(root, app, info, imports, SlipManager.LOCK_USER_NODE, 42);
        assertEquals(System.getProperty("user.name") + "@" + PathUtil.getLocalHostName(), m.getLock());
        assertTrue(m.isUserLocked() && m.isNodeLocked());
        assertEquals(42, m.getRegistrationKey());
        m.init(root, app, info, imports, SlipManager.LOCK_NODE_HOST);
        assertEquals(PathUtil.getLocalHostName(), m.getLock());
        assertTrue(!m.isUserLocked() && m.isNodeLocked());

        // A string lock is a custom node lock. With null directories the default and import
        // directories become the root, and the info directory becomes INFO_DIR under it, created
        // by init.
        m.init(root, null, null, null, "node-7", 9);
        assertEquals(SlipManager.LOCK_NODE_CUSTOM, m.getLockType());
        assertEquals("node-7", m.getLock());
        assertEquals(9, m.getRegistrationKey());
        assertEquals(Arrays.asList(root, new File(root, Data.INFO_DIR), root),
                     Arrays.asList(m.getDefaultDir(), m.getInfoDir(), m.getSlipImportDir()));
        assertTrue(m.getInfoDir().isDirectory());
        // Two managers on the same root and lock share the session id; changing the lock changes
        // it.
        final SlipManager other = new SlipManager();
        other.init(root, null, null, null, "node-7");
        assertEquals(m.getSessionId(), other.getSessionId());
        other.init(root, null, null, null, "node-8");
        assertNotEquals(m.getSessionId(), other.getSessionId());

        // A missing root gives 7001; an unknown lock type number or an empty lock string gives
        // 7003.
        assertCode(7001, () -> other.init(new File(root, "missing"), null, null, null, SlipManager.LOCK_USER));
        assertCode(7003, () -> other.init(root, null, null, null, 99));
        assertCode(7003, () -> other.init(root, null, null, null, ""));
    }

    @Test public void loadWarnsOfCorruptAndRefusedFilesAndRenamesThem() throws Exception {
        // a.slip in the root and a slip pasted into b.eml in the default directory are readable
        // but unsigned, so both are refused. notes.txt and the three-byte c.slip count as
        // corrupted. readme.doc is left alone.
        file(root, "a.slip", product(100, 1, "ABC2-DE34", "k1"));
        final SignedSlip mailed = TestSlips.slip(product(101, 1, "ABC2-DE35", "k2"));
        // Mail headers and greeting around the slip text, written as ISO-8859-1.
        Files.write(new File(app, "b.eml").toPath(),
                    ("Subject: your license\n\nHello,\n" + TestSlips.write(mailed, tmp.newFile("y.slip"))
                     + "Regards\n").getBytes("ISO-8859-1"));
        Files.write(new File(app, "notes.txt").toPath(), "not a license\n".getBytes());
        Files.write(new File(root, "c.slip").toPath(), new byte[] { 1, 2, 3 });
        Files.write(new File(root, "readme.doc").toPath(), "ignored\n".getBytes());
        final SlipManager m = manager();
        final AtomicInteger heard = new AtomicInteger();
        m.addListener(x -> heard.incrementAndGet());
        // With foreign files kept nothing is renamed, so b.eml is still in place, and the listener
        // hears the load.
        m.keepForeignFiles(true);
        m.load();
        // the .slip and the slip in the mail are read but refused; the others are no license
        assertEquals(2, m.getWarnings(SlipManager.WARNING_REFUSED).size());
        assertEquals(2, m.getWarnings(SlipManager.WARNING_CORRUPTED).size());
        assertEquals(m.getWarnings(SlipManager.WARNING_REFUSED), m.getHighRiskWarnings());
        assertEquals(0, m.getProductInfoSet().length);
        assertTrue(new File(app, "b.eml").isFile() && heard.get() > 0);
        heard.set(0);
        // clear drops the warnings and notifies the listener exactly once.
        m.clear();
        assertTrue(!m.warningsExist() && heard.get() == 1);

        // Without keeping, the load renames each of the four files to its name plus
        // Data.CORRUPTED, so the following load finds nothing to warn about.
        m.keepForeignFiles(false);
        m.load();
        assertEquals(4, m.getWarnings().size());
        for (String name : new String[] { "root/a.slip", "root/c.slip", "app/b.eml", "app/notes.txt" }) {
            assertFalse(name, new File(tmp.getRoot(), name).exists());
            assertTrue(name, new File(tmp.getRoot(), name + Data.CORRUPTED).isFile());
        }
        assertTrue(new File(root, "readme.doc").isFile());
        m.load();
        assertFalse(m.warningsExist());
    }

    @Test public void acceptedSlipIsBoundHookedAndKeptForItsKinds() throws Exception {
        // Base, temporary and add-on products in one slip file in the import directory.
        final OrderedProductInfo base = product(100, 1, "ABC2-DE34", "k1");
        final OrderedProductInfo temp = product(150, 2, "ABC2-DE35", "k2", "templicense", "1");
        final OrderedProductInfo addOn = product(300, 1, "ABC2-DE36", "k3", "|", "addon", "1");
        final SignedSlip slip = file(imports, "s.slip", base, temp, addOn);
        final SlipManager m = manager();
        // ADDON_ENABLEMENT takes only the add-on, the third product; FEATURE_ALL on the same slip
        // then adds the base products.
        assertTrue(m.acceptSlip(slip, slip.getFilePath(), false, SlipManager.ADDON_ENABLEMENT));
        assertEquals(set(slip.getProductLicenseImpls()[2]), set(m.getAddOnInfoSet()));
        assertEquals(0, m.getProductInfoSet().length);
        assertTrue(m.acceptSlip(slip, slip.getFilePath(), false, SlipManager.FEATURE_ALL));
        final OrderedProductInfo p = (OrderedProductInfo) m.getProductInfo(100, 1);
        // The accepted product records its slip path and gets LicenseData with its random key,
        // pointing back to the product.
        assertEquals(slip.getFilePath(), p.getCustomAttributeValue("slipFilePath"));
        assertEquals("k1", p.getLicenseData().getRandomKey());
        assertSame(p, p.getLicenseData().getProduct());
        assertFalse(p.isFlexlmInfo());
        // Each of the three products has its own serial, none of them registered.
        assertEquals(3, m.getUnregisteredSerialSet().length);

        // the hooks make a product FLEXlm when the directory holds a license.dat
        new File(app, "license.dat").createNewFile();
        // The root holds no license.dat, so p stays non-FLEXlm; the one-argument form finds the
        // file in the default directory app and also marks the product transient.
        m.finalizeProductInfo(root, p);
        assertFalse(p.isFlexlmInfo());
        m.finalizeProductInfo(p);
        assertTrue(p.isFlexlmInfo() && p.isTransient());
        final OrderedProductInfo other = product(400, 1, "ABC2-DE37", "k4");
        // flex_filepath records the absolute path of the license.dat that was found.
        m.finalizeProductInfo(app, other);
        assertEquals(new File(app, "license.dat").getAbsolutePath(), other.getCustomAttributeValue("flex_filepath"));
    }

    @Test public void recordsBorrowersAndSerialsSurviveANewManager() throws Exception {
        final SlipManager m = manager();
        assertFalse(m.infoFileExists());
        // Three products under one serial: 100 gets usage and update times, 101 a borrower with
        // limit 777, and 102 is transient.
        m.acceptSlip(TestSlips.slip(product(100, 1, "ABC2-DE34", "k1"), product(101, 1, "ABC2-DE34", "k2"),
                                    product(102, 1, "ABC2-DE34", "k3")), null, false, SlipManager.FEATURE_ALL);
        final OrderedProductInfo p = (OrderedProductInfo) m.getProductInfo(100, 1);
        p.setLastUsed(true);
        p.setLastUpdateTime(1234L);
        p.setNextVerificationTime(5678L);
        final OrderedProductInfo borrowed = (OrderedProductInfo) m.getProductInfo(101, 1);
        m.loadBorrower(borrowed);
        borrowed.getBorrower().setBorrowingLimit(777L);
        m.saveBorrower(borrowed);
        final OrderedProductInfo flex = (OrderedProductInfo) m.getProductInfo(102, 1);
        flex.setTransient(true);
        flex.setLastUsed(true);
        // The serial error is saved with the other records and read back case-insensitively.
        m.setSerialError("ABC2-DE34", 17);
        // synch writes the info file that the second manager reads.
        m.synch();
        assertTrue(m.infoFileExists());

        final SlipManager n = manager();
        // read loads the records first; the same slip accepted afterwards binds each product to
        // its record.
        n.read();
        n.acceptSlip(TestSlips.slip(product(100, 1, "ABC2-DE34", "k1"), product(101, 1, "ABC2-DE34", "k2"),
                                    product(102, 1, "ABC2-DE34", "k3")), null, false, SlipManager.FEATURE_ALL);
        final OrderedProductInfo q = (OrderedProductInfo) n.getProductInfo(100, 1);
        assertEquals(p.getFirstUsed(), q.getFirstUsed());
        assertTrue(q.getFirstUsed() > 0);
        assertEquals(p.getLicenseData().getLastUsed(), q.getLicenseData().getLastUsed());
        assertEquals(1234L, q.getLastUpdateTime());
        assertEquals(5678L, q.getNextVerificationTime());
        // The saved borrowing limit 777 comes back as the borrowed time.
        assertEquals(777L, ((OrderedProductInfo) n.getProductInfo(101, 1)).getBorrower().getBorrowedTime());
        // The transient product's use is not kept, so its first use reads 0.
        assertEquals(0L, ((OrderedProductInfo) n.getProductInfo(102, 1)).getFirstUsed());
        assertEquals(17, n.getSerialError("abc2-de34"));
    }

    @Test public void strongFileLockingWritesOnlyUnderTheMutex() throws Exception {
        final SlipManager m = manager();
        // A second mutex on the license file's lock in the info directory, held as another holder
        // would hold it.
        final FileMutex other = FileMutexFactory.createMutex(new File(info, Data.LICENSE_FILE + ".lock"));
        other.acquire();
        // Without strong locking synch ignores the held mutex; with it, synch fails with 7029
        // until the mutex is released.
        m.synch();
        m.useStrongFileLocking(true);
        assertCode(7029, m::synch);
        other.release();
        m.synch();
        // The mutex can be taken again afterwards, so synch let go of its own hold.
        other.acquire();
        assertTrue(other.isLocked());
        other.release();
    }

    @Test public void productQueriesSelectBaseTempAndAddOnProducts() throws Exception {
        // A host product, a temporary one with nbld lu, a locked one, an add-on hosted on 100/1,
        // and a second add-on with nbld lu.
        final OrderedProductInfo host = product(100, 1, "ABC2-DE34", "k1", "product", "studio", "hostpid", "100", "hostskuid", "1");
        final OrderedProductInfo temp = product(150, 2, "ABC2-DE35", "k2", "templicense", "1", "|", "nbld", "lu");
        final OrderedProductInfo locked = product(200, 1, "ABC2-DE36", "k3", "|", "locflag", "1");
        final OrderedProductInfo addOn = product(300, 1, "ABC2-DE37", "k4", "product", "plugin", "hostpid", "100",
                                                 "hostskuid", "1", "|", "addon", "1");
        final OrderedProductInfo offAddOn = product(301, 1, "ABC2-DE38", "k5", "hostpid", "100", "hostskuid", "1",
                                                    "|", "addon", "1", "nbld", "lu");
        final SlipManager m = manager();
        m.acceptSlip(TestSlips.slip(host, temp, locked, addOn, offAddOn), null, false, SlipManager.FEATURE_ALL);
        // The product set holds only the products that are not add-ons.
        assertEquals(set(host, temp, locked), set(m.getProductInfoSet()));
        assertEquals(3, m.getProductInfoCount(false));
        // With true the count falls from 3 to 2 and the id lookup for 150 comes back empty, so the
        // flag leaves out temp.
        assertEquals(2, m.getProductInfoCount(true));
        // Lookup by product name; a lookup by serial skips add-ons unless its flag is true.
        assertEquals(set(host), set(m.getProductInfoSet("studio")));
        assertEquals(0, m.getProductInfoSet("ABC2-DE37").length);
        assertEquals(set(addOn), set(m.getProductInfoSet("ABC2-DE37", true)));
        assertEquals(0, m.getProductInfoSet(150, true).length);
        assertEquals(set(temp), set(m.getProductInfoSet(150, false)));
        assertEquals(set(temp), set(m.getProductInfoSet(Product::isTemporary)));
        assertEquals(set(temp), set(m.getTempProductInfoSet()));
        assertEquals(0, m.getTempProductInfoSet(150, 1).length);
        // Sku 1 does not match temp's sku 2; with sku 2 and true, temp is found.
        assertEquals(set(temp), set(m.getTempProductInfoSet(150, 2, true)));
        assertSame(temp, m.getProductInfo(150, 2));
        // Sku -1 matches any sku; getProductInfo does not return add-ons.
        assertSame(host, m.getProductInfo(100, -1));
        assertNull(m.getProductInfo(300, 1));
        // Add-ons by host id and sku: the flag true also brings in offAddOn with nbld lu, and id
        // 300 finds the add-on by its own id.
        assertEquals(set(addOn), set(m.getAddOnProductInfoSet(100, 1, false)));
        assertEquals(set(addOn, offAddOn), set(m.getAddOnProductInfoSet(100, -1, true)));
        assertEquals(set(addOn), set(m.getAddOnProductInfoSet(300, -1, false)));
        assertEquals(set(addOn), set(m.getAddOnProductInfoSet("plugin")));
        assertSame(addOn, m.getAddOnProductInfo("ABC2-DE37"));
        assertEquals(set(addOn, offAddOn), set(m.getAddOnInfoSet()));

        // No update preferences means no updateable products; once they are set, only the locflag
        // product is updateable.
        assertEquals(0, m.getUpdateableProductInfoSet().length);
        m.setLicenseUpdatePreferences(new ILicenseUpdatePreferences() {
            public long getLastUpdate() { return 0; }
            public long getUpdateLicenseCheckInterval() { return 0; }
        });
        assertEquals(set(locked), set(m.getUpdateableProductInfoSet()));
        try {
            // ProductConfiguration is shared, so the filter for 150 is removed in finally; while
            // it is set, it hides temp from the filtered set.
            ProductConfiguration.getInstance().setLicenseFilter(150, p -> !p.isTemporary());
            assertEquals(set(host, locked), set(m.getProductInfoSetFiltered()));
        } finally {
            ProductConfiguration.getInstance().getLicenseFilters().remove(150);
        }

        // Term type 1 with xpdate 1000 lies long past, so the product is inactive, as is offAddOn.
        final OrderedProductInfo expired = product(500, 1, "ABC2-DE39", "k9", "termtype", "1", "xpdate", "1000");
        m.acceptSlip(TestSlips.slip(expired), null, false, SlipManager.FEATURE_ALL);
        assertTrue(m.isActive(host));
        assertFalse(m.isActive(offAddOn) || m.isActive(expired));
        final AtomicInteger heard = new AtomicInteger();
        final com.tormevo.sanctuary.c8.IProductChangeListener listener = x -> heard.incrementAndGet();
        // A listener is added once; adding it again returns false.
        assertTrue(m.addListener(listener));
        assertFalse(m.addListener(listener));
        // Removing host notifies once and makes it inactive; removing it again returns false, and
        // after removeListener a removal is not heard.
        assertTrue(m.removeProductInfo(host, false));
        assertEquals(1, heard.get());
        assertFalse(m.isActive(host));
        assertFalse(m.removeProductInfo(host, false));
        m.removeListener(listener);
        m.removeProductInfo(temp, true);
        assertEquals(1, heard.get());
    }

    @Test public void serialsFollowTheirSyntaxAndRegistration() throws Exception {
        final SlipManager m = manager();
        m.acceptSlip(TestSlips.slip(product(100, 1, "ABC2-DE34", "k1"), product(100, 2, "ABC2-DE35", "k2"),
                                    product(100, 3, "ABC2-DE36", "k3")), null, false, SlipManager.FEATURE_ALL);
        // Each malformed serial, null and empty included, is refused by putSerial and reported as
        // ERROR_INVALID_SERIAL.
        for (String bad : new String[] { "ABC0-DE34", "ABCD", "AB--CD", "-AB2", "AB2-", "", "AB C-DE", null }) {
            assertNull(bad, m.putSerial(bad, true));
            assertFalse(bad, m.isSerialValid(bad));
            assertEquals(bad, SanctLicenseState.ERROR_INVALID_SERIAL, m.getSerialError(bad));
        }
        // With true, putSerial trims and upper-cases a well-formed new serial and adds it; the
        // one-argument form returns null for ZZ99-X8W6 and returns the held abc2-de34 in upper
        // case.
        assertEquals("ZZ99-X8W7", m.putSerial(" zz99-x8w7 ", true).getSerial());
        assertNull(m.putSerial("ZZ99-X8W6"));
        assertEquals("ABC2-DE34", m.putSerial("abc2-de34").getSerial());
        assertTrue(m.isSerialValid("ABC2-DE34"));
        // A recorded serial error makes the serial invalid.
        m.setSerialError("ABC2-DE34", 3);
        assertFalse(m.isSerialValid("ABC2-DE34"));
        assertEquals(3, m.getSerialError("abc2-de34"));

        assertTrue(m.anyUnregistered());
        // The three slip serials plus ZZ99-X8W7.
        assertEquals(4, m.getSerialSet().length);
        // registerLocal with one serial registers only that one, leaving three unregistered.
        m.registerLocal("ABC2-DE35", "Ann Lee", null, null, null, null, null, null, "ann@example.com");
        assertTrue(m.isRegistered(new Serial("ABC2-DE35")));
        assertFalse(m.isRegistered(new Serial("ABC2-DE36")));
        assertEquals(set("ABC2-DE35"), serials(m.getRegisteredSerialSet()));
        assertEquals(3, m.getUnregisteredSerialSet().length);
        // getUnregisteredSerial by product id and sku returns the serial only while it is
        // unregistered.
        assertEquals("ABC2-DE36", m.getUnregisteredSerial(100, 3));
        assertNull(m.getUnregisteredSerial(100, 2));

        // removeSerial(DE34, true) returns false. (DE36, false, false) removes the serial but
        // keeps product 100/3. The one-argument form and (abc2-de34, false) remove the serial with
        // its product, leaving only ZZ99-X8W7.
        assertFalse(m.removeSerial("ABC2-DE34", true));
        assertTrue(m.removeSerial("ABC2-DE36", false, false));
        assertNotNull(m.getProductInfo(100, 3));
        assertTrue(m.removeSerial("ABC2-DE35"));
        assertNull(m.getProductInfo(100, 2));
        assertTrue(m.removeSerial("abc2-de34", false));
        assertNull(m.getProductInfo(100, 1));
        assertEquals(set("ZZ99-X8W7"), serials(m.getSerialSet()));
    }

    @Test public void slipsAreWrittenListedAndReadFromText() throws Exception {
        final SignedSlip slip = file(imports, "a.slip", product(100, 1, "ABC2-DE34", "k1"));
        final SlipManager m = manager();
        m.acceptSlip(slip, null, false, SlipManager.FEATURE_ALL);
        // getSlipSet lists the accepted slips; the name lookup matches product name p100.
        assertEquals(Arrays.asList(slip), Arrays.asList(m.getSlipSet()));
        assertEquals(1, m.getSlipSet("p100").length);
        assertEquals(0, m.getSlipSet("p200").length);
        // Writing the slip copies its import file into the root byte for byte; by name, a held
        // slip is written again, and an unknown name gives 7028.
        m.writeSlipToFile(slip);
        final byte[] bytes = Files.readAllBytes(new File(imports, "a.slip").toPath());
        assertArrayEquals(bytes, Files.readAllBytes(new File(root, "a.slip").toPath()));
        new File(root, "a.slip").delete();
        m.writeSlipToFile("a.slip");
        assertArrayEquals(bytes, Files.readAllBytes(new File(root, "a.slip").toPath()));
        assertCode(7028, () -> m.writeSlipToFile("b.slip"));

        // fromString finds the slip text inside surrounding mail text, and the read package is
        // written as reg_ plus its serial with the same bytes; text holding no slip gives 7002.
        final LicensePackage read = m.fromString("Hello,\n" + slip + "Regards\n");
        assertEquals("k1", read.getProductLicenses()[0].getRandomKey());
        m.writeSlipToFile(read);
        assertArrayEquals(bytes, Files.readAllBytes(new File(root, "reg_ABC2-DE34.slip").toPath()));
        assertCode(7002, () -> m.fromString("no license"));
    }

    @Test public void theStoreKeepsTheNewerLicense() throws Exception {
        final long day = 86400000L, now = System.currentTimeMillis();
        // old and newer differ only in xpdate, one day apart; later has old's date plus a crd
        // attribute.
        final OrderedProductInfo old = product(100, 1, "ABC2-DE34", "k1", "xpdate", "" + now);
        final OrderedProductInfo newer = product(100, 1, "ABC2-DE34", "k2", "xpdate", "" + (now + day));
        final OrderedProductInfo later = product(100, 1, "ABC2-DE34", "k3", "xpdate", "" + now, "|", "crd", "5");
        final OrderedProductInfo temp = product(100, 2, "ABC2-DE35", "k4", "templicense", "1");
        final OrderedProductInfo eslipTemp = product(100, 3, "ABC2-DE36", "k5", "templicense", "1", "silent_activation", "1");
        final OrderedProductInfo other = product(100, 1, "ABC2-DE37", "k6");
        final SlipManager m = manager();
        // A later xpdate wins (1, or -1 reversed), and crd also makes later newer. old beats temp,
        // ties a temporary silent-activation license under another serial, and beats one under its
        // own serial. It ties a permanent license under another serial or another product id.
        assertEquals(1, m.compareProducts(newer, old));
        assertEquals(-1, m.compareProducts(old, newer));
        assertEquals(1, m.compareProducts(later, old));
        assertEquals(1, m.compareProducts(old, temp));
        assertEquals(0, m.compareProducts(old, eslipTemp));
        assertEquals(1, m.compareProducts(old, product(100, 1, "ABC2-DE34", "k8", "templicense", "1", "silent_activation", "1")));
        assertEquals(0, m.compareProducts(old, other));
        assertEquals(0, m.compareProducts(old, product(101, 1, "ABC2-DE34", "k7")));

        // Accepting newer replaces temp, leaving newer alone; old is then refused unless the
        // overwrite flag is true, which puts it in newer's place.
        assertTrue(m.acceptSlip(TestSlips.slip(temp), null, false, SlipManager.FEATURE_ALL));
        assertTrue(m.acceptSlip(TestSlips.slip(newer), null, false, SlipManager.FEATURE_ALL));
        assertEquals(set(newer), set(m.getProductInfoSet()));
        assertFalse(m.acceptSlip(TestSlips.slip(old), null, false, SlipManager.FEATURE_ALL));
        assertTrue(m.acceptSlip(TestSlips.slip(old), null, true, SlipManager.FEATURE_ALL));
        assertEquals(set(old), set(m.getProductInfoSet()));

        // an older copy of the same license does not replace its update, unless overwritten
        final OrderedProductInfo level2 = product(1600, 1, "ABC2-DE40", "k1600", "|", "updatelevel", "2.0");
        final OrderedProductInfo level15 = product(1600, 1, "ABC2-DE40", "k1600", "|", "updatelevel", "1.5");
        // Same serial and key: level 2.0 stays against 1.5 unless the overwrite flag is set.
        assertTrue(m.acceptSlip(TestSlips.slip(level2), null, false, SlipManager.FEATURE_ALL));
        assertFalse(m.acceptSlip(TestSlips.slip(level15), null, false, SlipManager.FEATURE_ALL));
        assertSame(level2, m.getProductInfo(1600, 1));
        assertTrue(m.acceptSlip(TestSlips.slip(level15), null, true, SlipManager.FEATURE_ALL));
        assertSame(level15, m.getProductInfo(1600, 1));
    }

    @Test public void newBorrowerKeepsTheTermOfTheCounterRecord() throws Exception {
        final long day = 86400000L, now = System.currentTimeMillis();
        final SlipManager m = manager();
        // A 30-day term counted from first use; first use 10.5 days ago leaves 19.5 days, and the
        // test expects 19.
        final OrderedProductInfo p = product(1700, 1, "ABC2-DE41", "k1700", "termtype", "2", "xpdays", "" + 30 * day);
        m.acceptSlip(TestSlips.slip(p), null, false, SlipManager.FEATURE_ALL);
        p.getLicenseData().setFirstUsed(now - 21 * day / 2);
        p.getLicenseData().setLastUsed(now - day);
        assertEquals(19, p.getDaysLeft());
        // loadBorrower keeps the existing first use and the days left.
        m.loadBorrower(p);
        assertEquals(now - 21 * day / 2, p.getFirstUsed());
        assertEquals(19, p.getDaysLeft());
        // setLastUsed then synch saves the record, so the second manager's fresh product q, with
        // no usage of its own, gets its 19 days from it.
        p.setLastUsed();
        m.synch();

        final SlipManager n = manager();
        n.read();
        final OrderedProductInfo q = product(1700, 1, "ABC2-DE41", "k1700", "termtype", "2", "xpdays", "" + 30 * day);
        n.acceptSlip(TestSlips.slip(q), null, false, SlipManager.FEATURE_ALL);
        assertEquals(19, q.getDaysLeft());
    }

    @Test public void importsRefuseSlipsThatFailTheLicenceCheck() throws Exception {
        // An add-on slip with no vendor signature, the same bytes inside a.zip under lic/, and a
        // one-byte bad.slip.
        final SignedSlip slip = file(imports, "a.slip", product(100, 1, "ABC2-DE34", "k1", "|", "addon", "1"));
        final File zip = new File(imports, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lic/a.slip"));
            out.write(Files.readAllBytes(new File(imports, "a.slip").toPath()));
        }
        Files.write(new File(imports, "bad.slip").toPath(), new byte[] { 1 });
        final SlipManager m = manager();
        // importSlip on the file or on the zip, and importAddOn, all refuse with 7013.
        assertCode(7013, () -> m.importSlip(new File(imports, "a.slip"), false));
        assertCode(7013, () -> m.importSlip(zip, true));
        assertCode(7013, () -> m.importAddOn(new File(imports, "a.slip")));
        // importAllAddOns records the refused slip and the corrupted file as warnings without
        // throwing, leaves bad.slip in place and writes nothing to the root.
        m.importAllAddOns();
        assertEquals(1, m.getWarnings(SlipManager.WARNING_REFUSED).size());
        assertEquals(1, m.getWarnings(SlipManager.WARNING_CORRUPTED).size());
        assertTrue(new File(imports, "bad.slip").isFile());
        assertEquals(0, m.getAddOnInfoSet().length);
        assertEquals(0, root.list().length);
    }

    @Test public void guardedManagerInitsAndLoadsOnce() throws Exception {
        // Only the first init of a GuardedSlipManager takes effect; later calls with other roots,
        // locks or keys are ignored.
        final SlipManager g = new GuardedSlipManager();
        g.init(root, app, info, imports, SlipManager.LOCK_USER, 5);
        g.init(app, app, info, imports, SlipManager.LOCK_NODE_HOST);
        g.init(app, null, null, null, "node-2", 6);
        g.init(app, null, null, null, "node-3");
        assertEquals(root, g.getRootDir());
        assertEquals(System.getProperty("user.name"), g.getLock());
        assertEquals(5, g.getRegistrationKey());
        final SlipManager h = new GuardedSlipManager();
        // The same holds when the first init uses a custom lock.
        h.init(root, null, null, null, "node-1", 5);
        h.init(app, null, null, null, "node-2", 6);
        h.init(app, app, info, imports, SlipManager.LOCK_NODE_HOST, 7);
        assertEquals(Arrays.asList(root, "node-1", 5), Arrays.asList(h.getRootDir(), h.getLock(), h.getRegistrationKey()));
        // load also runs once: bad.slip written after the first load brings no warning until clear
        // lets load run again, and keeping foreign files leaves bad.slip in place for that load.
        g.keepForeignFiles(true);
        g.load();
        Files.write(new File(root, "bad.slip").toPath(), new byte[] { 1 });
        g.load();
        assertFalse(g.warningsExist());
        g.clear();
        g.load();
        assertTrue(g.warningsExist(SlipManager.WARNING_CORRUPTED));
    }
}
