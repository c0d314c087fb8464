/*
 * Tests subscription verification and expiration monitoring driven through a SlipManager. Each
 * test gets a fresh store rooted in a temporary folder, with user.home redirected. Products are
 * admitted through acceptSlip, then LicenseVerifier, the store's monitor threads or
 * ExpirationChecker run against them, and the events they raise are recorded in Recorder or
 * ExpirationRecorder. One verification service runs for the whole class on the port in the
 * ServiceFactory URL property. unreachable() points that property at a closed loopback port, and
 * restore() resets it after every test. Thread tests coordinate through latches and poll thread
 * state instead of joining.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.c8.IExpirationCallbackHandler;
import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.lm.log.LicenseLog;
import com.tormevo.sanctuary.lm.mgr.expiration.ExpirationChecker;
import com.tormevo.sanctuary.lm.mgr.verification.DebugLicenseCallback;
import com.tormevo.sanctuary.lm.mgr.verification.DebugLoggingLicenseVerificationCallback;
import com.tormevo.sanctuary.lm.mgr.verification.LicenseVerificationThread;
import com.tormevo.sanctuary.lm.mgr.verification.LicenseVerifier;
import com.tormevo.sanctuary.lm.mgr.verification.LoggingLicenseVerificationCallback;
import com.tormevo.sanctuary.lm.mgr.verification.ServiceNotification;
import com.tormevo.sanctuary.lm.mgr.verification.VerificationRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.ws.Endpoint;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LicenseVerificationServer;
import webservice.client.ServiceFactory;

/**
 * Subscription verification and expiration monitoring run from the store. Products enter behind
 * the licence check, through acceptSlip; the verification service is the loopback stand-in, or a
 * closed loopback port for "unreachable".
 */
public class StoreMonitorsTest {

    /**
     * One day in milliseconds, 86,400,000. Because it is long, products such as 365 * DAY
     * (31,536,000,000) are computed in long arithmetic and do not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Product ids given to most verifiers and monitors. Only 1201 is listed, so products 1300 and
     * 1250 fall outside it unless a test passes its own list.
     */
    private static final List<Integer> IDS = Arrays.asList(1201);
    /**
     * Endpoint shared by every test, created in startService and stopped in stopService.
     */
    private static Endpoint service;

    /**
     * Supplies fresh folders for the home and licence root of each test, so slips and log files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Store under test, built again for every test in openStore.
     */
    private SlipManager store;
    /**
     * Default event sink. JUnit makes a new instance per test, so each test starts with an empty
     * event list.
     */
    private final Recorder rec = new Recorder();
    /**
     * URL property saved before the test runs, because unreachable() overwrites it.
     */
    private String url;
    /**
     * Original user.home, put back in restore().
     */
    private String home;

    @BeforeClass
    public static void startService() throws Exception {
        // Only the port of the configured URL is used, so the property must hold a URL with an
        // explicit port before the class runs.
        service = LicenseVerificationServer.start(new URL(System.getProperty(ServiceFactory.URL_PROPERTY)).getPort());
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void openStore() throws Exception {
        url = System.getProperty(ServiceFactory.URL_PROPERTY);
        home = System.getProperty("user.home");
        // Anything written under the home directory, such as the .tormevo log folder used by
        // callbacksWriteToTheLicenseLog, lands in the temporary folder.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        store = new SlipManager();
        // The root is a fresh temporary folder, so getRootDir() in the tests resolves inside it.
        store.init(tmp.newFolder("licenses"), null, null, null, SlipManager.LOCK_USER);
    }

    @After
    public void restore() {
        // Reset after every test, so a test that called unreachable() does not leave later tests
        // pointing at the closed port.
        System.setProperty(ServiceFactory.URL_PROPERTY, url);
        System.setProperty("user.home", home);
    }

    /** A subscription of product 1201: extra standard pairs, then "|" and extra custom pairs. */
    private static OrderedProductInfo sub(String serial, String... extra) {
        // Base standard pairs. The serial also builds rndkey as "rk-" plus the serial, so each
        // serial gives a distinct key.
        final List<String> a = new ArrayList<String>(Arrays.asList("productid", "1201", "productsku", "1",
            "title", "Studio", "product", "studio", "version", "1.0", "termtype", "0", "serialno", serial, "rndkey", "rk-" + serial));
        // Index of the separator in the extras, or -1 when there is none.
        final int bar = Arrays.asList(extra).indexOf("|");
        // Math.max turns -1 into subList(0, 0), so with no "|" nothing is added to the standard
        // section. Extras such as "productsku", "2" come after the base pairs and repeat their
        // keys.
        a.addAll(Arrays.asList(extra).subList(0, Math.max(bar, 0)));
        // Opens the custom section with a default expiry one year ahead. A test can repeat
        // sub.expdate after "|", as expiringSubscriptionIsWarnedOncePerPeriod does.
        a.addAll(Arrays.asList("|", "sub.expdate", Long.toString(System.currentTimeMillis() + 365 * DAY), "pkgtitle", "Studio"));
        // With no "|", bar + 1 is 0, so every extra goes into the custom section. For sub("S",
        // "|", "sub.machinestate", "secondary"), bar is 0, so only the last two strings are added
        // here.
        a.addAll(Arrays.asList(extra).subList(bar + 1, extra.length));
        return TestSlips.product(a.toArray(new String[a.size()]));
    }

    /**
     * Fails the test if the store refuses the slip. The same product is returned so tests can read
     * state that verification sets on it later.
     */
    private OrderedProductInfo accept(OrderedProductInfo p) throws Exception {
        assertTrue(store.acceptSlip(TestSlips.slip(p), null, false, SlipManager.FEATURE_ALL));
        return p;
    }

    /**
     * Builds a verifier over IDS. The debug callback may be null; the tests that pass null expect
     * no debug events.
     */
    private LicenseVerifier verifier(ILicenseVerificationCallback cb, IDebugLicenseVerificationCallback debug) {
        return new LicenseVerifier(IDS, store, cb, debug);
    }

    private static void unreachable() throws Exception {
        // Port 0 asks the system for a free port on the loopback address.
        final ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // After closing, the port was free a moment ago and nothing listens on it, so connections
        // to the URL fail.
        s.close();
        System.setProperty(ServiceFactory.URL_PROPERTY, "http://127.0.0.1:" + s.getLocalPort() + "/verification");
    }

    // ------------------------------------------------------------------ verification outcomes

    @Test
    public void refusalByTheServiceEndsInShutdownErrorAndDropsTheSlipFile() throws Exception {
        final File file = new File(store.getRootDir(), "studio.slip");
        // The slip is written to a file in the store root and accepted with that path, so the
        // store links the product to the file.
        assertTrue(store.acceptSlip(TestSlips.write(TestSlips.slip(sub("FILE-1")), file), file.getPath(), false, SlipManager.FEATURE_ALL));
        // kept in memory only, without a file, as importSlip(text, true) keeps it
        accept(sub("MEM-1", "|", "sub.machinestate", "secondary"));
        final List<ServiceNotification> notes = new ArrayList<ServiceNotification>();
        verifier(rec, null).checkLicenses(notes);

        // Two products are refused, but the callback sees only one error. The regex accepts either
        // code, 40 or 46, with fatal true.
        assertEquals(1, rec.events.size());
        assertTrue(rec.events.get(0), rec.events.get(0).matches("error 4[06] true The license server refused .*"));
        final List<Integer> codes = new ArrayList<Integer>();
        for (ServiceNotification n : notes) {
            assertEquals(VerificationRequest.NextStep.SHUTDOWN, ((VerificationRequest) n).getNextStep());
            codes.add(((VerificationRequest) n).getCode());
        }
        // Comparing sets ignores order: one notification carries code 40 and the other 46.
        assertEquals(new HashSet<Integer>(Arrays.asList(40, 46)), new HashSet<Integer>(codes));
        // The refused product's slip file has been deleted from disk.
        assertFalse(file.exists());
    }

    @Test
    public void unreachableSecondaryGetsGraceWarningThenShutdown() throws Exception {
        unreachable();
        // A secondary product whose check fails against the closed port, giving a grace warning
        // rather than a debug message.
        final OrderedProductInfo p = accept(sub("SEC-1", "|", "sub.machinestate", "secondary", "verifyfreq", "3000"));
        final LicenseVerifier v = verifier(rec, rec);
        final List<ServiceNotification> notes = new ArrayList<ServiceNotification>();
        v.checkLicenses(notes);
        // The grace deadline is set by the first failed check and read here.
        final long deadline = p.getSubscriptionGracePeriodExpiratation();
        v.checkLicenses(notes);
        assertEquals("a failure never moves the deadline", deadline, p.getSubscriptionGracePeriodExpiratation());
        // One warning per check, so two checks give two warnings.
        assertEquals(2, rec.events.size());
        for (String warning : rec.events) {
            // The date uses the dd/MM/yyyy pattern in the default time zone, matching the deadline
            // read above.
            assertTrue(warning, warning.startsWith("warning 100 ") && warning.contains("You have until "
                       + new SimpleDateFormat("dd/MM/yyyy").format(new Date(deadline)) + " to reconnect"));
        }

        while (System.currentTimeMillis() <= deadline) Thread.sleep(50);
        // Runs once the deadline has passed, because the wait above loops while the time is not
        // yet past it.
        v.checkLicenses(notes);
        // Notes accumulate across the three calls, so a count of three means each call added
        // exactly one.
        assertEquals("each check reports only its own notification", 3, notes.size());
        assertEquals(3, rec.events.size());
        // After the deadline, the third event is a fatal error with the same code, 100, as the
        // warnings.
        assertTrue(rec.events.get(2), rec.events.get(2).startsWith("error 100 true ")
                   && rec.events.get(2).contains("offline grace period for this product has expired"));
    }

    @Test
    public void unreachablePrimaryGetsOnlyADebugMessage() throws Exception {
        unreachable();
        final OrderedProductInfo p = accept(sub("PRI-1"));
        // A null notes list is accepted here.
        verifier(rec, rec).checkLicenses(null);
        assertEquals(1, rec.events.size());
        // A primary product that cannot reach the service raises only a debug message, and its
        // grace deadline stays at 0, never set.
        assertTrue(rec.events.get(0), rec.events.get(0).startsWith("debug ") && rec.events.get(0).contains("This is a primary license"));
        assertEquals(0, p.getSubscriptionGracePeriodExpiratation());
    }

    @Test
    public void productCheckedWithinItsIntervalIsNotSentUntilConfigured() throws Exception {
        final OrderedProductInfo p = accept(sub("THR-1", "|", "sub.machinestate", "secondary"));
        final LicenseVerifier v = verifier(rec, rec);
        // The first check runs while the service is reachable, which records the check time.
        v.checkLicenses(null);
        unreachable();
        rec.events.clear();
        // Although the service is now unreachable, this check sends nothing because the product
        // was checked within its interval.
        v.checkLicenses(null);
        assertEquals(1, rec.events.size());
        assertTrue(rec.events.get(0), rec.events.get(0).contains("No license verification call is necessary at this time"));

        // Reconfiguring the product makes the next check send again. That check fails against the
        // closed port and raises warning 100.
        store.configureSubscriptionAndMaintenanceMonitor(p);
        rec.events.clear();
        v.checkLicenses(null);
        assertEquals(1, rec.events.size());
        assertTrue(rec.events.get(0), rec.events.get(0).startsWith("warning 100 "));
    }

    @Test
    public void onlyOwnSubscriptionsThatAreNotEnterpriseTemporaryOrTrialAreSent() throws Exception {
        unreachable();
        // Each product here should be skipped. ENT-1 has styp 0, TRL-1 is a trial on sku 2, and
        // OTH-1's product 1300 is not in the ids list.
        accept(sub("ENT-1", "|", "sub.machinestate", "secondary", "styp", "0"));
        accept(sub("TRL-1", "productsku", "2", "trial", "1", "|", "sub.machinestate", "secondary"));
        accept(sub("OTH-1", "productid", "1300", "|", "sub.machinestate", "secondary"));
        // TMP-1 is in the ids, as 1202, but carries templicense 1.
        accept(sub("TMP-1", "productid", "1202", "templicense", "1", "|", "sub.machinestate", "secondary"));
        new LicenseVerifier(Arrays.asList(1201, 1202), store, rec, rec).checkLicenses(null);
        // Although the service is unreachable, no warning appears. The only event is noLicenses
        // with both ids, so none of the four products was sent.
        assertEquals(Arrays.asList("noLicenses [1201, 1202]"), rec.events);
    }

    @Test
    public void expiringSubscriptionIsWarnedOncePerPeriod() throws Exception {
        unreachable();
        // One minute beyond 20 days, so the expected "20 days" still holds after the test has used
        // some time.
        accept(sub("EXP-1", "|", "sub.expdate", Long.toString(System.currentTimeMillis() + 20 * DAY + 60000)));
        // The product is primary and the debug callback is null, so the unreachable service adds
        // no event of its own.
        final LicenseVerifier v = verifier(rec, null);
        v.checkLicenses(null);
        v.checkLicenses(null);
        // Two checks produce one warning, so the expiry notice is not repeated within its period.
        assertEquals(1, rec.events.size());
        assertTrue(rec.events.get(0), rec.events.get(0).startsWith("warning 57 ") && rec.events.get(0).contains("will expire in 20 days"));
    }

    @Test
    public void unreachableServiceIsReportedForSerials() throws Exception {
        unreachable();
        accept(sub("SER-1"));
        final List<ServiceNotification> notes = new ArrayList<ServiceNotification>();
        // Serial verification against the closed port produces one notification, an ERROR with
        // code 100.
        verifier(rec, null).verifyAllSerials(notes);
        assertEquals(1, notes.size());
        assertEquals(VerificationRequest.Severity.ERROR, ((VerificationRequest) notes.get(0)).getSeverity());
        assertEquals(100, ((VerificationRequest) notes.get(0)).getCode());
    }

    @Test
    public void callbacksWriteToTheLicenseLog() throws Exception {
        final File dir = new File(System.getProperty("user.home"), ".tormevo");
        // mkdir must succeed, which shows the folder did not exist under the redirected home
        // before this test.
        assertTrue(dir.mkdir());
        // Closes any log left open, so tryOpen opens a log in the new folder.
        LicenseLog.stop();
        assertTrue(LicenseLog.tryOpen());
        try {
            accept(sub("LOG-1"));
            // The first two runs use the reachable service, which refuses LOG-1 with code 40, as
            // the log asserts show.
            verifier(ILicenseVerificationCallback.LicenseVerificationCallbackFactory.newLicenseVerificationCallback(),
                     IDebugLicenseVerificationCallback.DebugLicenseVerificationCallbackFactory.newDebugLicenseVerificationCallback())
                .checkLicensesOptionally(null, true);
            verifier(new LoggingLicenseVerificationCallback(), new DebugLoggingLicenseVerificationCallback()).checkLicensesOptionally(null, true);
            unreachable();
            // After unreachable(), the primary product reaches only the debug callback, which logs
            // "This is a primary license".
            verifier(new LoggingLicenseVerificationCallback(), new DebugLicenseCallback()).checkLicensesOptionally(null, true);
        } finally {
            // Runs even if a run throws, so the log is closed before the file is read and the
            // property reset in restore() still applies.
            LicenseLog.stop();
        }
        final String log = new String(Files.readAllBytes(new File(dir, "sanct.log").toPath()), "UTF-8");
        // (?s) lets . cross lines, and [^\n]* keeps each matched message on a single log line.
        assertTrue(log, log.matches("(?s).*\\[Subscription Client\\] License Error:The license server refused license LOG-1[^\n]* \\(40\\).*"));
        assertTrue(log, log.matches("(?s).*\\[Subscription Client\\] \\[[^\n]*Service Response Error Code \\(0 - Succeeds\\): 40.*"));
        assertTrue(log, log.contains("(Error) ] [LicenseVerificationCallback.onVerificationError] errorCode = 40"));
        assertTrue(log, log.matches("(?s).*\\(Debug\\) \\] \\[DebugLicenseVerificationCallback.debugMessage\\] [^\n]*Error Code \\(0 - Succeeds\\): 40.*"));
        assertTrue(log, log.matches("(?s).*\\(Debug\\) \\] \\[DebugLicenseVerificationCallback.debugMessage\\] [^\n]*This is a primary license.*"));
    }

    // ------------------------------------------------------------------ threads

    @Test
    public void monitorRunsOnceAndStopsBeforeItsFirstCheck() throws Exception {
        accept(sub("MON-1"));
        // This product has no subscription fields and is product 1300, so the listing below
        // excludes it.
        accept(TestSlips.product("productid", "1300", "productsku", "1", "rndkey", "rk-plain"));
        final List<Product> listed = new ArrayList<Product>();
        store.getSubscriptionAndMaintenanceProductInfoSet(listed);
        assertEquals(1, listed.size());
        assertEquals("MON-1", listed.get(0).getSerialNo());

        final CountDownLatch begun = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        // Holds the monitor thread inside beginVerificationThread until go is released, so it is
        // stopped before any check runs.
        final Recorder debug = new Recorder() {
            public void beginVerificationThread(String m) {
                thread.set(Thread.currentThread());
                begun.countDown();
                await(go);
            }
        };
        assertTrue(store.startSubscriptionAndMaintenanceMonitor(IDS, rec, debug));
        assertTrue(begun.await(10, TimeUnit.SECONDS));
        assertTrue(store.isSubscriptionAndMaintenanceMonitorRunning());
        // A second start is refused while the first monitor runs, here through the overload
        // without a debug callback.
        assertFalse(store.startSubscriptionAndMaintenanceMonitor(IDS, rec));
        // Requested while the thread is still paused, before its first check.
        store.stopSubscriptionAndMaintenanceMonitor();
        go.countDown();
        // Polls rather than joining; see awaitEnd.
        awaitEnd(thread.get());
        assertFalse(store.isSubscriptionAndMaintenanceMonitorRunning());
    }

    @Test
    public void monitorStopsWhileItIsChecking() throws Exception {
        unreachable();
        accept(sub("MON-2", "|", "sub.machinestate", "secondary"));
        final CountDownLatch begun = new CountDownLatch(1);
        final CountDownLatch checking = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        // Blocks on the first warning, so the monitor thread is in the middle of a check when stop
        // is called.
        final Recorder cb = new Recorder() {
            public void onVerificationWarning(String m, int c) {
                checking.countDown();
                await(go);
            }
        };
        final Recorder debug = new Recorder() {
            public void beginVerificationThread(String m) {
                thread.set(Thread.currentThread());
                begun.countDown();
            }
        };
        // The fourth argument is passed as it stands. The interrupt below is what starts the first
        // check, rather than waiting for the delay.
        assertTrue(store.startSubscriptionAndMaintenanceMonitor(IDS, cb, debug, 60));
        assertTrue(begun.await(10, TimeUnit.SECONDS));
        thread.get().interrupt();   // ends the start delay: the first check runs now
        assertTrue(checking.await(20, TimeUnit.SECONDS));
        // Runs on its own thread because stopping is expected to block while the check is in
        // progress.
        final Thread stopper = new Thread(store::stopSubscriptionAndMaintenanceMonitor);
        stopper.start();
        // BLOCKED means the stopper is waiting for a monitor lock, which the checking thread holds
        // until go is released.
        awaitBlocked(stopper);
        go.countDown();
        // Both threads must end once the check is released; otherwise the stop would have
        // deadlocked against the check.
        awaitEnd(stopper);
        awaitEnd(thread.get());
    }

    @Test
    public void licenseVerificationThreadChecksAtOnceAndStops() throws Exception {
        unreachable();
        accept(sub("LVT-1", "|", "sub.machinestate", "secondary"));
        final CountDownLatch warned = new CountDownLatch(1);
        // Built directly instead of through the store; the warning from the closed port signals
        // that a check ran.
        final LicenseVerificationThread t = new LicenseVerificationThread(IDS, store, new Recorder() {
            public void onVerificationWarning(String m, int c) {
                warned.countDown();
            }
        }, null, 60);
        t.start();
        // The warning must arrive within 20 seconds of start, which shows the thread checks at
        // once.
        assertTrue(warned.await(20, TimeUnit.SECONDS));
        t.shutdown();
        awaitEnd(t);
    }

    // ------------------------------------------------------------------ expiration

    private void acceptExpirationProducts() throws Exception {
        // Five products. By the assertions below, only 1201 sku 2 and the add-on 1250 count as
        // expiring, because sku 1 and sku 3 of 1201 and product 1300 are never reported.
        accept(TestSlips.product("productid", "1201", "productsku", "1", "termtype", "0", "rndkey", "rk-perm"));
        accept(TestSlips.product("productid", "1201", "productsku", "2", "termtype", "2", "rndkey", "rk-term"));
        accept(TestSlips.product("productid", "1201", "productsku", "3", "termtype", "7", "rndkey", "rk-borrowed"));
        accept(TestSlips.product("productid", "1300", "productsku", "1", "termtype", "2", "rndkey", "rk-other"));
        // The add-on has product 1250, outside IDS, yet it is reported because hostpid names 1201
        // and the custom pairs mark it as an add-on.
        accept(TestSlips.product("productid", "1250", "productsku", "1", "termtype", "1", "hostpid", "1201", "rndkey", "rk-addon",
                                 "|", "addon", "1"));
    }

    @Test
    public void expirationMonitorReportsOnlyExpiringProductsAddOnsFirst() throws Exception {
        acceptExpirationProducts();
        final ExpirationRecorder monitor = new ExpirationRecorder();
        assertTrue(store.startExpirationMonitorThread(IDS, monitor));
        assertTrue(monitor.called.await(10, TimeUnit.SECONDS));
        assertTrue(store.isExpirationMonitorThreadRunning());
        store.stopExpirationMonitorThread();
        awaitEnd(monitor.thread);
        assertFalse(store.isExpirationMonitorThreadRunning());
        // The order is part of the contract: the add-on comes before its host.
        assertEquals(Arrays.asList("1250/1", "1201/2"), monitor.reported);

        final ExpirationRecorder checker = new ExpirationRecorder();
        // Run directly, the checker must report the same products in the same order as the store's
        // monitor.
        final ExpirationChecker t = new ExpirationChecker(IDS, store, checker);
        t.start();
        assertTrue(checker.called.await(10, TimeUnit.SECONDS));
        t.requestStop();
        awaitEnd(t);
        assertEquals(monitor.reported, checker.reported);
    }

    @Test
    public void expirationMonitorStopsWhileItsHandlerUsesTheStore() throws Exception {
        acceptExpirationProducts();
        final CountDownLatch go = new CountDownLatch(1);
        final ExpirationRecorder handler = new ExpirationRecorder() {
            // Blocks while the stopper is waiting, then uses the store. The stop must not hold a
            // lock that getProductInfoSet needs, or the handler could not finish.
            public void handleExpiringLicenses(Product[] products) {
                super.handleExpiringLicenses(products);
                await(go);
                store.getProductInfoSet();
            }
        };
        assertTrue(store.startExpirationMonitorThread(IDS, handler, 60));
        assertTrue(handler.called.await(10, TimeUnit.SECONDS));
        // Started on its own thread because stopping is expected to block until the handler
        // returns.
        final Thread stopper = new Thread(store::stopExpirationMonitorThread);
        stopper.start();
        awaitBlocked(stopper);
        go.countDown();
        awaitEnd(stopper);
        awaitEnd(handler.thread);
    }

    // ------------------------------------------------------------------ helpers

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 30 seconds. A timeout is ignored, so a blocked callback cannot hang a
            // monitor thread forever.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so a monitor thread interrupted while it waits still
            // sees the interrupt afterwards.
            Thread.currentThread().interrupt();
        }
    }

    private static void awaitBlocked(Thread t) throws InterruptedException {
        // Checks up to 500 times, 10 ms apart, giving about 5 seconds before the assertion
        // decides.
        for (int i = 0; i < 500 && t.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
        assertEquals(Thread.State.BLOCKED, t.getState());
    }

    /** Polls, as join would wait for the monitor a verification thread holds while it checks. */
    private static void awaitEnd(Thread t) throws InterruptedException {
        // Same 5-second bound. It fails with the thread's name if the thread is still running.
        for (int i = 0; i < 500 && t.isAlive(); i++) Thread.sleep(10);
        assertFalse(t.getName() + " still runs", t.isAlive());
    }

    /** Records the callback events in order. */
    static class Recorder implements ILicenseVerificationCallback, IDebugLicenseVerificationCallback {
        /**
         * Callbacks arrive on monitor threads while the test thread reads and clears the list, so
         * a concurrent list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        /**
         * Event strings that the assertions match, for example "error 40 true The license server
         * refused ...".
         */
        public void onVerificationError(String m, int code, boolean fatal) { events.add("error " + code + " " + fatal + " " + m); }
        public void onVerificationWarning(String m, int code) { events.add("warning " + code + " " + m); }
        public void debugMessage(String m) { events.add("debug " + m); }
        public void exceptionOccurred(String m, Exception e) { events.add("exception " + m); }
        public void noLicensesFor(List<Integer> ids) { events.add("noLicenses " + ids); }
        public void onLicenseUpdate(String m, boolean restart) { events.add("update " + m); }
        /**
         * Only markers are recorded; the message passed with begin and end is dropped.
         */
        public void beginVerificationThread(String m) { events.add("begin"); }
        public void endVerificationThread(String m) { events.add("end"); }
    }

    /** Records the products of the first call and the thread that made it. */
    static class ExpirationRecorder implements IExpirationCallbackHandler {
        /**
         * Released by the first call, so tests can wait until a report exists.
         */
        final CountDownLatch called = new CountDownLatch(1);
        /**
         * Filled on the monitor thread. It is read after the latch or thread end, which orders the
         * writes before the reads.
         */
        final List<String> reported = new ArrayList<String>();
        /**
         * Volatile so the test thread sees the handler's thread when it passes it to awaitEnd.
         */
        volatile Thread thread;

        public void handleExpiringLicenses(Product[] products) {
            // Later calls are ignored, so reported and thread always describe the first call.
            if (called.getCount() == 0) return;
            for (Product p : products) reported.add(p.getProductId() + "/" + p.getSkuId());
            thread = Thread.currentThread();
            called.countDown();
        }
    }
}
