package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.EventHandler;
import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.c8.IExpirationCallbackHandler;
import com.tormevo.sanctuary.c8.ILicenseFilter;
import com.tormevo.sanctuary.c8.ILicenseRenewalListener;
import com.tormevo.sanctuary.c8.ILicenseRenewalPreferences;
import com.tormevo.sanctuary.c8.ILicenseUpdateError;
import com.tormevo.sanctuary.c8.ILicenseUpdateLicense;
import com.tormevo.sanctuary.c8.ILicenseUpdatePreferences;
import com.tormevo.sanctuary.c8.ILicenseUpdateResponse;
import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;
import com.tormevo.sanctuary.c8.IProductChangeListener;
import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.c8.Registrant;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SanctLicenseState;
import com.tormevo.sanctuary.c8.SanctWarning;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.c8.Span;
import com.tormevo.sanctuary.el.LicenseErrors;
import com.tormevo.sanctuary.el.belise.BeliseLicense;
import com.tormevo.sanctuary.el.common.HooksImpl;
import com.tormevo.sanctuary.el.flexlm.FlexlmLicense;
import com.tormevo.sanctuary.lm.log.LicenseLog;
import com.tormevo.sanctuary.lm.log.RegWizardLog;
import com.tormevo.sanctuary.lm.mgr.expiration.ExpirationMonitor;
import com.tormevo.sanctuary.lm.mgr.verification.VerificationThread;
import com.tormevo.sanctuary.lm.util.Data;
import com.tormevo.sanctuary.lm.util.LengthLimitedDocument;
import com.tormevo.sanctuary.lm.util.PathUtil;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.util.FileMutex;
import com.tormevo.sanctuary.util.FileMutexFactory;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The license store. It reads the license files (slips) of its root and default directories,
 * keeps each product bound to its counter record, keeps the serials and the user's data in the
 * info directory, imports and writes slips, hands out networked licenses and runs the background
 * monitors.
 * <p>
 * Every slip is verified before the store takes it; a slip that fails becomes a warning.
 */
public class SlipManager implements SanctLicenseManager {

    /** Warning levels: a file that is no license, and a license that failed its check. */
    static final int WARNING_CORRUPTED = 1;
    /**
     * Higher levels are graver: getHighRiskWarnings returns every warning of level WARNING_REFUSED
     * or above.
     */
    static final int WARNING_REFUSED = 2;

    /**
     * Info file keys: "record.<n>.<key>" for counters, "borrower.<n>.<key>" for borrowers,
     * "serial.<serial>" for serials; n is renumbered from 0 on every synch.
     */
    private static final String RECORD_PREFIX = "record.";
    private static final String BORROWER_PREFIX = "borrower.";
    private static final String SERIAL_PREFIX = "serial.";
    /**
     * Appended to the info file's path to name the mutex file used with strong file locking.
     */
    private static final String LOCK_FILE_EXT = ".lock";

    /** Labels of the Registrant fields, in Registrant.FIELDS order. */
    private static final String[] USER_LABELS = { Data.FirstName, Data.LastName, Data.Company, Data.Phone,
        Data.Address, Data.Address, Data.City, Data.State, Data.PostalCode, Data.Email };

    /** State of a serial: registered by the user, and its last error. */
    private static final class SerialState {
        /**
         * A new serial starts unregistered with error 0.
         */
        boolean registered;
        int error;
    }

    private File rootDir;
    private File defaultDir;
    private File infoDir;
    private File slipImportDir;
    private int lockType;
    private String lock;
    /** The lock that the String init forms hand to initStore for LOCK_NODE_CUSTOM. */
    private String customLock;
    /**
     * Null until the six-argument init sets it; every initStore call resets it to null.
     */
    private Integer registrationKey;
    /**
     * Derived from the lock string in initStore and sent with remote registrations.
     */
    private int sessionId;
    private boolean initialized;

    private final Hooks hooks = new HooksImpl();
    private final List<SignedSlip> slips = new ArrayList<SignedSlip>();
    private final List<OrderedProductInfo> products = new ArrayList<OrderedProductInfo>();
    /**
     * Counter records by random key; clear() keeps them, so a reload binds products to the same
     * records.
     */
    private final Map<String, LicenseData> records = new TreeMap<String, LicenseData>();
    /**
     * Borrower entries by random key, without the "rndkey" entry itself.
     */
    private final Map<String, Properties> borrowers = new TreeMap<String, Properties>();
    /**
     * Serial states by normal serial form; a serial of invalid syntax is kept under its raw text
     * so its error can still be recorded.
     */
    private final Map<String, SerialState> serials = new TreeMap<String, SerialState>();
    private final List<SanctWarning> warnings = new ArrayList<SanctWarning>();
    /**
     * Copy-on-write, so fireProductsChanged can iterate without a lock and a listener can remove
     * itself while being notified.
     */
    private final List<IProductChangeListener> listeners = new CopyOnWriteArrayList<IProductChangeListener>();

    private boolean keepForeignFiles;
    private boolean strongFileLocking;
    private ILicenseUpdatePreferences updatePreferences;
    private Registrant userInfo;
    private ExpirationMonitor expirationMonitor;
    private VerificationThread verificationThread;

    public void useStrongFileLocking(boolean flag) { strongFileLocking = flag; }

    public void keepForeignFiles(boolean flag) { keepForeignFiles = flag; }

    public boolean addListener(IProductChangeListener l) {
        // Null and an already registered listener are refused with false.
        if (l == null || listeners.contains(l)) return false;
        return listeners.add(l);
    }

    public void removeListener(IProductChangeListener l) { listeners.remove(l); }

    private void fireProductsChanged() {
        // Listeners run on the calling thread, mostly while the store's lock is held, so a
        // listener that waits on another thread using the store can deadlock.
        for (IProductChangeListener l : listeners) l.productsChanged(this);
    }

    /**
     * @param rootDir the directory of the license files
     * @param appDataDir the default directory, a second place for license files
     * @param workspaceDataDir the info directory: counters, serials and user data
     * @param importDir where importAllAddOns looks for add-on licenses
     * @param mode the lock type, one of the LOCK_ constants
     * @param registrationKey the registration key of this installation
     */
    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, int mode, int registrationKey) throws SanctException {
        init(rootDir, appDataDir, workspaceDataDir, importDir, mode);
        // Must follow the call: initStore resets registrationKey to null.
        this.registrationKey = Integer.valueOf(registrationKey);
    }

    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, int mode) throws SanctException {
        // customLock is null here unless a String form set it; LOCK_NODE_CUSTOM through this form
        // then fails with 7003.
        initStore(rootDir, appDataDir, workspaceDataDir, importDir, mode, customLock);
    }

    /**
     * These forms lock to a custom node value: customLock is the lock (LOCK_NODE_CUSTOM). They go through
     * the int forms, so a subclass that guards those guards these too.
     */
    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, String customLock, int registrationKey) throws SanctException {
        this.customLock = customLock;
        init(rootDir, appDataDir, workspaceDataDir, importDir, LOCK_NODE_CUSTOM, registrationKey);
    }

    public void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir, String customLock) throws SanctException {
        this.customLock = customLock;
        init(rootDir, appDataDir, workspaceDataDir, importDir, LOCK_NODE_CUSTOM);
    }

    private synchronized void initStore(File root, File appData, File info, File importDir, int mode, String customLock)
        throws SanctException {
        // The field is cleared at once, so a later int-form init does not reuse a custom lock; the
        // parameter keeps this call's value.
        this.customLock = null;
        // A root that is null or no directory fails with 7001 before any other field changes.
        if (root == null || !root.isDirectory()) throw new SlipException(7001, String.valueOf(root));
        final String user = System.getProperty(Data.USER_NAME);
        switch (mode) {
            case LOCK_USER: lock = user; break;
            // The lock has the form "<user>@<host>", tying it to both.
            case LOCK_USER_NODE: lock = user + "@" + getHostName(); break;
            case LOCK_NODE_HOST: lock = getHostName(); break;
            case LOCK_NODE_CUSTOM:
                // A null or empty custom lock fails with 7003 and the mode.
                if (customLock == null || customLock.length() == 0) throw new SlipException(7003, "" + mode);
                lock = customLock;
                break;
            // Any other mode fails with 7003 before the directories are set.
            default: throw new SlipException(7003, "" + mode);
        }
        lockType = mode;
        rootDir = root;
        // Without an app data directory the default directory is the root, and load() then reads
        // the root once.
        defaultDir = (appData != null) ? appData : root;
        // The default info directory is Data.INFO_DIR under the root.
        infoDir = (info != null) ? info : new File(root, Data.INFO_DIR);
        slipImportDir = (importDir != null) ? importDir : root;
        // Creates the info directory and its parents when they do not exist.
        infoDir.mkdirs();
        // Masking the sign bit keeps the id non-negative: a hash of -1 gives 2147483647 and
        // Integer.MIN_VALUE gives 0.
        sessionId = lock.hashCode() & 0x7fffffff;
        // A re-init forgets the key; only the six-argument init sets it again, after this method
        // returns.
        registrationKey = null;
        // Set after the fields that checkInitialized guards.
        initialized = true;
        LicenseLog.tryOpen();
        LicenseLog.start();
        LicenseLog.info("License store initialized on " + rootDir.getAbsolutePath());
    }

    private void checkInitialized() throws SlipException {
        // 7005 is the error for any use before init.
        if (!initialized) throw new SlipException(7005);
    }

    public File getRootDir() { return rootDir; }

    public File getDefaultDir() { return defaultDir; }

    public File getInfoDir() { return infoDir; }

    public File getSlipImportDir() { return slipImportDir; }

    public int getLockType() { return lockType; }

    public String getLock() { return lock; }

    public boolean isNodeLocked() {
        // LOCK_USER_NODE counts as both node-locked and user-locked.
        return lockType == LOCK_USER_NODE || lockType == LOCK_NODE_HOST || lockType == LOCK_NODE_CUSTOM;
    }

    public boolean isUserLocked() { return lockType == LOCK_USER || lockType == LOCK_USER_NODE; }

    public String getHostName() { return PathUtil.getLocalHostName(); }

    public int getSessionId() { return sessionId; }

    public int getRegistrationKey() throws SanctException {
        // 7004 until the six-argument init has run since the last initStore.
        if (registrationKey == null) throw new SlipException(7004);
        return registrationKey.intValue();
    }

    /**
     * Reads the counter records, then every license file of the root and default directories.
     */
    public synchronized void load() throws SanctException {
        checkInitialized();
        // Products, slips and warnings are dropped first; records, borrowers and serials stay and
        // are replaced or merged by read().
        clear();
        // read() comes before the directories, so each product that loadDirectory finds binds to
        // its stored counter record.
        read();
        loadDirectory(rootDir);
        // Skipped when both are the same directory, so no file is loaded twice.
        if (!defaultDir.equals(rootDir)) loadDirectory(defaultDir);
        LicenseLog.info("Loaded " + products.size() + " products, " + warnings.size() + " warnings");
        fireProductsChanged();
    }

    private void loadDirectory(File dir) {
        final File[] files = dir.listFiles();
        // A directory that cannot be listed adds nothing and no warning.
        if (files == null) return;
        // Name order makes loading repeatable: for two files with the same random key, the later
        // name's license replaces the earlier.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && isSlipFile(file)) loadFile(file);
        }
    }

    private static boolean isSlipFile(File file) {
        final String ext = PathUtil.getExtension(file.getName());
        // Besides slip files, text files with Data.TXT_EXT or Data.EML_EXT are read as licenses.
        return ext.equalsIgnoreCase(Data.SLIP_EXT) || isTextFile(file);
    }

    private static boolean isTextFile(File file) {
        final String ext = PathUtil.getExtension(file.getName());
        return ext.equalsIgnoreCase(Data.TXT_EXT) || ext.equalsIgnoreCase(Data.EML_EXT);
    }

    private void loadFile(File file) {
        try {
            final SignedSlip slip = readSlip(file);
            verify(slip);
            // Files on load are taken without overwrite and with every kind of product.
            acceptSlip(slip, file.getPath(), false, FEATURE_ALL);
        } catch (SanctException e) {
            // The file is renamed unless foreign files are kept.
            warn(e, file, true);
        }
    }

    /**
     * Files that are no license, and licenses that fail their check, become warnings; the file is
     * renamed with Data.CORRUPTED unless foreign files are kept.
     */
    private void warn(SanctException e, File file, boolean rename) {
        // 7002 is what readSlip throws for an unreadable file, so only those count as corrupted;
        // every other code counts as refused.
        final int level = (e.getCode() == 7002) ? WARNING_CORRUPTED : WARNING_REFUSED;
        final SlipWarning warning = new SlipWarning(e, file.getName() + ": " + e.getMessage(), level);
        warnings.add(warning);
        LicenseLog.warning(warning.getMessage());
        // With foreign files kept, the file stays as it is and is warned about again on every
        // load.
        if (rename && !keepForeignFiles) file.renameTo(new File(file.getPath() + Data.CORRUPTED));
    }

    private static SignedSlip readSlip(File file) throws SlipException {
        try {
            final SignedSlip slip;
            if (isTextFile(file)) {
                // ISO-8859-1 maps every byte to one char, so decoding never fails and no byte is
                // lost.
                slip = new SignedSlip(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            } else {
                final InputStream in = new FileInputStream(file);
                try {
                    slip = new SignedSlip(in);
                } finally {
                    in.close();
                }
            }
            slip.setFileName(file.getName());
            slip.setFilePath(file.getPath());
            return slip;
        } catch (IOException | RuntimeException | SlipException e) {
            // Any failure, including an unchecked one from the parser, becomes 7002 so warn()
            // files it as corrupted.
            throw new SlipException(7002);
        }
    }

    /**
     * The licence check: only a slip whose signature verifies goes further.
     */
    private static void verify(SignedSlip slip) throws SanctException {
        // 7013 marks a refused license.
        if (!slip.verify()) throw new SlipException(7013);
    }

    /**
     * Takes a slip that has passed verify(): binds each product of the selected kinds to its
     * counter record, lets the hooks change it, records where it came from and keeps the newer of
     * two licenses for the same product.
     *
     * @param path the file the slip is kept in, or null
     * @param overwrite replace the products of the same id and sku even when they are newer
     * @param kinds PERM_ENABLEMENT, TEMP_ENABLEMENT and ADDON_ENABLEMENT bits
     * @return whether a product was taken
     */
    synchronized boolean acceptSlip(SignedSlip slip, String path, boolean overwrite, int kinds) throws SanctException {
        boolean taken = false;
        for (OrderedProductInfo product : slip.getProductLicenseImpls()) {
            // A product outside the requested kinds is skipped and not bound.
            if ((kindOf(product) & kinds) == 0) continue;
            // Binding comes before the hooks, so they get the product already bound to its
            // counters.
            bind(product);
            // Records the source file as the "slipFilePath" attribute; an in-memory import leaves
            // it unset.
            if (path != null) product.setCustomAttribute("slipFilePath", path);
            finalizeProductInfo(product);
            if (updatePreferences != null) product.setLicenseUpdatePreference(updatePreferences);
            if (addProduct(product, overwrite)) {
                taken = true;
                final String sn = product.getSerialNo();
                // A serial already known keeps its state; a new one starts unregistered.
                if (sn != null && !serials.containsKey(sn)) serials.put(sn, new SerialState());
            }
        }
        if (taken) {
            // Removing first keeps one entry per slip and moves a retaken slip to the end.
            slips.remove(slip);
            slips.add(slip);
        }
        return taken;
    }

    private static int kindOf(OrderedProductInfo product) {
        // The add-on flag wins over the temporary flag.
        if (product.isAddOnInfo()) return ADDON_ENABLEMENT;
        return product.isTemporary() ? TEMP_ENABLEMENT : PERM_ENABLEMENT;
    }

    private boolean addProduct(OrderedProductInfo product, boolean overwrite) {
        for (Iterator<OrderedProductInfo> it = products.iterator(); it.hasNext();) {
            final OrderedProductInfo known = it.next();
            // Same random key means the same license: the new copy replaces the old even when
            // neither is newer.
            final boolean sameLicense = product.getRandomKey() != null && product.getRandomKey().equals(known.getRandomKey());
            final boolean sameProduct = known.getProductId() == product.getProductId() && known.getSkuId() == product.getSkuId();
            // A newer stored license blocks the new one, unless overwrite is set and it has the
            // same id and sku.
            if (known.isNewerThan(product) && !(overwrite && sameProduct)) {
                return false;
            } else if (sameLicense || (overwrite && sameProduct) || product.isNewerThan(known)) {
                it.remove();
            }
        }
        return products.add(product);
    }

    private void bind(OrderedProductInfo product) throws SanctException {
        final String rk = product.getRandomKey();
        // Without a random key there is no stored record to look up.
        product.bindLicenseData(rk == null ? null : records.get(rk));
        final LicenseData data = product.getLicenseData();
        // The bound record is put back under its key, so a record created during binding is
        // written by the next synch.
        if (data != null) records.put(data.getRandomKey(), data);
        // A stored borrower for the key is restored.
        if (rk != null && borrowers.containsKey(rk)) product.setBorrower(new Borrower(borrowers.get(rk)));
        product.resetUsageClock();
    }

    public synchronized void clear() {
        // Timers are unloaded before the products are dropped.
        for (OrderedProductInfo product : products) product.unloadTimer();
        products.clear();
        slips.clear();
        warnings.clear();
        fireProductsChanged();
    }

    public synchronized boolean warningsExist() { return !warnings.isEmpty(); }

    public synchronized boolean warningsExist(int type) { return !getWarnings(type).isEmpty(); }

    /**
     * A copy, so callers cannot change the store's list.
     */
    public synchronized List getWarnings() { return new ArrayList<SanctWarning>(warnings); }

    /**
     * @param type the warning level
     */
    public synchronized List getWarnings(int type) {
        final List<SanctWarning> result = new ArrayList<SanctWarning>();
        for (SanctWarning w : warnings) if (w.getWarningLevel() == type) result.add(w);
        return result;
    }

    public synchronized List getHighRiskWarnings() {
        final List<SanctWarning> result = new ArrayList<SanctWarning>();
        // Refused licenses and any higher level count as high risk.
        for (SanctWarning w : warnings) if (w.getWarningLevel() >= WARNING_REFUSED) result.add(w);
        return result;
    }

    private File getInfoFile() { return new File(infoDir, Data.LICENSE_FILE); }

    public boolean infoFileExists() { return infoDir != null && getInfoFile().isFile(); }

    /**
     * Reads the counter records, borrowers and serials of the info directory and binds the loaded
     * products to them.
     */
    public synchronized void read() throws SanctException {
        checkInitialized();
        // Without an info file nothing is read and the current records and serials stay.
        if (!infoFileExists()) return;
        final Properties stored = new Properties();
        try {
            loadFile(stored, getInfoFile());
        } catch (IOException | IllegalArgumentException e) {
            // Records and borrowers are not touched when the file cannot be read.
            throw new SlipException(7002, getInfoFile().getName());
        }
        // Records and borrowers are replaced; the serials below are merged into the current map.
        records.clear();
        borrowers.clear();
        for (Map.Entry<String, TreeMap> entry : group(stored, RECORD_PREFIX).entrySet()) {
            try {
                final LicenseData data = new LicenseData(entry.getValue());
                records.put(data.getRandomKey(), data);
            } catch (SanctException e) {
                // LicenseData refuses a group without random key; the rest of the file is still
                // read.
                LicenseLog.warning("Counter record without random key skipped");
            }
        }
        for (Map.Entry<String, TreeMap> entry : group(stored, BORROWER_PREFIX).entrySet()) {
            final Properties values = new Properties();
            values.putAll(entry.getValue());
            // The "rndkey" entry becomes the map key and is not kept among the values; a group
            // without it is dropped.
            final Object rk = values.remove("rndkey");
            if (rk != null) borrowers.put((String) rk, values);
        }
        for (String key : stored.stringPropertyNames()) {
            if (!key.startsWith(SERIAL_PREFIX)) continue;
            // The value reads "registered,error", for example "true,0"; a value without a comma
            // has error 0.
            final String[] parts = stored.getProperty(key).split(",");
            final SerialState state = new SerialState();
            // Anything but "true", in any case, counts as unregistered.
            state.registered = Boolean.parseBoolean(parts[0]);
            state.error = (parts.length > 1) ? com.tormevo.sanctuary.util.Transformer.parseInt(parts[1]) : 0;
            // The key is the text after "serial.", so "serial.ABC-123" is stored under "ABC-123".
            serials.put(key.substring(SERIAL_PREFIX.length()), state);
        }
        // Products already loaded are bound again to the records just read.
        for (OrderedProductInfo product : products) bind(product);
    }

    private static void loadFile(Properties properties, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /**
     * Groups "prefix.n.key" entries by n.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, TreeMap> group(Properties stored, String prefix) {
        final Map<String, TreeMap> groups = new TreeMap<String, TreeMap>();
        for (String key : stored.stringPropertyNames()) {
            if (!key.startsWith(prefix)) continue;
            // The group number ends at the first dot after the prefix: "record.3.count" gives
            // group "3" and key "count"; "record.3" has no second dot and is skipped.
            final int dot = key.indexOf('.', prefix.length());
            if (dot < 0) continue;
            final String n = key.substring(prefix.length(), dot);
            TreeMap values = groups.get(n);
            // Groups sort as strings, so "10" comes before "2"; callers use only the grouping, not
            // the order.
            if (values == null) groups.put(n, values = new TreeMap());
            values.put(key.substring(dot + 1), stored.getProperty(key));
        }
        return groups;
    }

    /**
     * Writes the counter records (but those of transient products), borrowers and serials to the
     * info directory. With strong file locking the file mutex is held while writing.
     */
    public synchronized void synch() throws SlipException {
        checkInitialized();
        final Properties stored = new Properties();
        int n = 0;
        for (OrderedProductInfo product : products) {
            // a term found expired (clock turned back) stays expired after a restart
            final LicenseData data = product.getLicenseData();
            // Must run before the records are written, so the expired mark is in what is stored.
            if (data != null && product.getCustomAttributeValue("xprd") != null) data.markExpired();
        }
        for (LicenseData data : records.values()) {
            // Counters of transient products are not written, so read() does not bring them back
            // after a restart; a record without product is written.
            if (data.getProduct() != null && data.getProduct().isTransient()) continue;
            for (Iterator keys = data.getKeys(); keys.hasNext();) {
                final String key = (String) keys.next();
                stored.setProperty(RECORD_PREFIX + n + "." + key, data.getValue(key));
            }
            // n counts written records only, so the numbers run 0, 1, 2 without gaps.
            n++;
        }
        n = 0;
        for (Map.Entry<String, Properties> entry : borrowers.entrySet()) {
            stored.setProperty(BORROWER_PREFIX + n + ".rndkey", entry.getKey());
            for (String key : entry.getValue().stringPropertyNames()) {
                stored.setProperty(BORROWER_PREFIX + n + "." + key, entry.getValue().getProperty(key));
            }
            n++;
        }
        for (Map.Entry<String, SerialState> entry : serials.entrySet()) {
            // For example "serial.ABC-123=true,0".
            stored.setProperty(SERIAL_PREFIX + entry.getKey(), entry.getValue().registered + "," + entry.getValue().error);
        }
        // The whole file is rewritten; it holds only what is in memory now.
        store(stored, getInfoFile());
    }

    private void store(Properties properties, File file) throws SlipException {
        final FileMutex mutex = strongFileLocking
            ? FileMutexFactory.createMutex(new File(file.getPath() + LOCK_FILE_EXT)) : null;
        if (mutex != null) {
            mutex.acquire();
            // A mutex that could not be taken fails with 7029 before anything is written.
            if (!mutex.isLocked()) throw new SlipException(7029, file.getName());
        }
        try {
            final File temp = new File(file.getPath() + ".tmp");
            final OutputStream out = new FileOutputStream(temp);
            try {
                // Written to a temporary file first, so the info file is only replaced once the
                // whole content is out.
                properties.store(out, null);
            } finally {
                out.close();
            }
            Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Any write or move failure is 7028; the previous info file stays when the move has
            // not happened.
            throw new SlipException(7028, file.getName());
        } finally {
            // Released on every path, failures included.
            if (mutex != null) mutex.release();
        }
    }

    private void synchQuietly() {
        // For callers that must not fail on a write error: the error is only logged.
        try {
            synch();
        } catch (SlipException e) {
            LicenseLog.error(e.getMessage());
        }
    }

    private synchronized OrderedProductInfo[] select(Predicate<OrderedProductInfo> test) {
        final List<OrderedProductInfo> result = new ArrayList<OrderedProductInfo>();
        // The array is a snapshot; later changes to the store do not reach it.
        for (OrderedProductInfo product : products) if (test.test(product)) result.add(product);
        return result.toArray(new OrderedProductInfo[result.size()]);
    }

    private static boolean matches(Product product, String filter) {
        // A null filter matches nothing; the match is exact on serial or product name.
        return filter != null && (filter.equals(product.getSerialNo()) || filter.equals(product.getProduct()));
    }

    private static boolean matches(Product product, int productId, int skuId) {
        // A negative sku matches any sku.
        return product.getProductId() == productId && (skuId < 0 || product.getSkuId() == skuId);
    }

    /** The base products: every product but the add-ons. */
    public Product[] getProductInfoSet() { return select(p -> !p.isAddOnInfo()); }

    /**
     * @param filter a serial number or a product name
     */
    public Product[] getProductInfoSet(String filter) { return getProductInfoSet(filter, false); }

    /**
     * @param all include the add-ons
     */
    public Product[] getProductInfoSet(String filter, boolean all) {
        return select(p -> (all || !p.isAddOnInfo()) && matches(p, filter));
    }

    public Product[] getProductInfoSet(int id, boolean enabledOnly) {
        return select(p -> !p.isAddOnInfo() && p.getProductId() == id && (!enabledOnly || p.isEnabled()));
    }

    public Product[] getProductInfoSet(ILicenseFilter filter) {
        return select(p -> !p.isAddOnInfo() && filter.accept(p));
    }

    /**
     * The base products that the license filter set in ProductConfiguration for their product id
     * accepts; a product without a filter is always in.
     */
    public Product[] getProductInfoSetFiltered() {
        final ProductConfiguration config = ProductConfiguration.getInstance();
        return select(p -> {
            // The filter is looked up by product id for every product on each call.
            final ILicenseFilter filter = config.getLicenseFilter(p.getProductId());
            return !p.isAddOnInfo() && (filter == null || filter.accept(p));
        });
    }

    public Product[] getUpdateableProductInfoSet() { return select(p -> !p.isAddOnInfo() && p.isUpdateable()); }

    public Product[] getTempProductInfoSet() { return select(p -> !p.isAddOnInfo() && p.isTemporary()); }

    public Product[] getTempProductInfoSet(int productId, int skuId) {
        return getTempProductInfoSet(productId, skuId, false);
    }

    public Product[] getTempProductInfoSet(int productId, int skuId, boolean excludeHostProduct) {
        return select(p -> !p.isAddOnInfo() && p.isTemporary() && matches(p, productId, skuId)
                           && !(excludeHostProduct && p.isHostProduct()));
    }

    public int getProductInfoCount(boolean excludeHostProduct) {
        return select(p -> !p.isAddOnInfo() && !(excludeHostProduct && p.isHostProduct())).length;
    }

    /**
     * @param skuId the sku, or -1 for any
     */
    public Product getProductInfo(int productId, int skuId) {
        final OrderedProductInfo[] found = select(p -> !p.isAddOnInfo() && matches(p, productId, skuId));
        // First match in store order, that is, load and import order.
        return (found.length > 0) ? found[0] : null;
    }

    /**
     * The add-ons of a product: add-ons whose host product, or own product, has the given id and
     * sku (-1 for any).
     *
     * @param all include the disabled ones
     */
    public Product[] getAddOnProductInfoSet(int productId, int skuId, boolean all) {
        // An add-on matches by its own id and sku or by those of its host.
        return select(p -> p.isAddOnInfo() && (all || p.isEnabled())
                           && (matches(p, productId, skuId)
                               || (p.getHostProductId() == productId && (skuId < 0 || p.getHostSkuId() == skuId))));
    }

    /**
     * @param addOnName the add-on's product name or serial number
     */
    public Product[] getAddOnProductInfoSet(String addOnName) {
        return select(p -> p.isAddOnInfo() && matches(p, addOnName));
    }

    public Product getAddOnProductInfo(String addOnName) {
        final Product[] found = getAddOnProductInfoSet(addOnName);
        return (found.length > 0) ? found[0] : null;
    }

    /** Every add-on. */
    public Product[] getAddOnInfoSet() { return select(p -> p.isAddOnInfo()); }

    /**
     * @return 1 when product1 is newer than product2, -1 when older, 0 when neither
     */
    public int compareProducts(Product product1, Product product2) {
        // Both arguments must be OrderedProductInfo.
        final OrderedProductInfo p1 = (OrderedProductInfo) product1;
        final OrderedProductInfo p2 = (OrderedProductInfo) product2;
        if (p1.isNewerThan(p2)) return 1;
        return p2.isNewerThan(p1) ? -1 : 0;
    }

    /**
     * A product is active while the store holds it, it is enabled, its term has days left and the
     * clock was not turned back.
     */
    public synchronized boolean isActive(Product context) {
        // Zero days left counts as inactive.
        return products.contains(context) && context.isEnabled() && context.getDaysLeft() > 0
               && !context.isClockReverted();
    }

    /**
     * Lets the hooks change the product for the store's default directory.
     */
    public void finalizeProductInfo(Product info) {
        hooks.overrideProductInfo(this, (OrderedProductInfo) info);
    }

    /**
     * Lets the hooks change the product for the given directory.
     */
    public void finalizeProductInfo(File context, Product productInfo) {
        hooks.overrideProductInfo(context, (OrderedProductInfo) productInfo);
    }

    public synchronized void setLicenseUpdatePreferences(ILicenseUpdatePreferences preferences) {
        updatePreferences = preferences;
        // Products taken later get the preferences in acceptSlip.
        for (OrderedProductInfo product : products) product.setLicenseUpdatePreference(preferences);
    }

    /**
     * Drops a product from the store; a product whose networked license is held is kept unless
     * forced.
     */
    public synchronized boolean removeProductInfo(Product info, boolean force) {
        // A product counts as held when its networked license reports OK and its license server
        // status is not STATUS_NONE.
        if (!force && info.getLicense() != null && info.getLicense().getErrorCode() == NetworkedLicense.OK
            && info.getLserverStatus() != Product.STATUS_NONE) {
            return false;
        }
        final boolean removed = products.remove(info);
        // Listeners hear only of an actual removal.
        if (removed) fireProductsChanged();
        return removed;
    }

    public SerialNumber putSerial(String serial) { return putSerial(serial, false); }

    /**
     * Takes a serial of valid syntax; unless allowUnknown, only the serial of a product in the
     * store.
     *
     * @return the serial, or null when it is refused
     */
    public synchronized SerialNumber putSerial(String serial, boolean allowUnknown) {
        final Serial s;
        try {
            // The Serial constructor checks the syntax; getSerial gives the normal form used as
            // the key.
            s = new Serial(serial);
        } catch (SanctException e) {
            return null;
        }
        // Add-ons count too: any product carrying the serial lets it in.
        if (!allowUnknown && getProductInfoSet(s.getSerial(), true).length == 0) return null;
        // An existing state, registered or not, is kept.
        if (!serials.containsKey(s.getSerial())) serials.put(s.getSerial(), new SerialState());
        return s;
    }

    /**
     * @return the serial in its normal form, or null when its syntax is not valid
     */
    private static String normalize(String serial) {
        try {
            return new Serial(serial).getSerial();
        } catch (SanctException e) {
            return null;
        }
    }

    private static String keyOf(String serial) {
        final String normal = normalize(serial);
        // Invalid serials key by their raw text, and a null serial by the text "null".
        return (normal != null) ? normal : String.valueOf(serial);
    }

    public synchronized int getSerialError(String serial) {
        final SerialState state = serials.get(keyOf(serial));
        if (state != null) return state.error;
        // An unknown serial reports by syntax only: ERROR_INVALID_SERIAL for invalid syntax, else
        // VALID_SERIAL.
        return (normalize(serial) == null) ? SanctLicenseState.ERROR_INVALID_SERIAL : SanctLicenseState.VALID_SERIAL;
    }

    public synchronized void setSerialError(String serial, int c) {
        SerialState state = serials.get(keyOf(serial));
        // An unknown serial is added with this error, even when its syntax is invalid.
        if (state == null) serials.put(keyOf(serial), state = new SerialState());
        state.error = c;
    }

    public boolean isSerialValid(String serial) {
        // Needs both valid syntax and no recorded error.
        return normalize(serial) != null && getSerialError(serial) == SanctLicenseState.VALID_SERIAL;
    }

    private synchronized SerialNumber[] serialSet(Boolean registered) {
        final List<SerialNumber> result = new ArrayList<SerialNumber>();
        for (Map.Entry<String, SerialState> entry : serials.entrySet()) {
            // Null selects every serial.
            if (registered != null && entry.getValue().registered != registered.booleanValue()) continue;
            try {
                // Serials stored under invalid raw text fail here and are left out.
                result.add(new Serial(entry.getKey()));
            } catch (SanctException e) {
                // an invalid serial only carries its error
            }
        }
        return result.toArray(new SerialNumber[result.size()]);
    }

    public SerialNumber[] getSerialSet() { return serialSet(null); }

    public SerialNumber[] getRegisteredSerialSet() { return serialSet(Boolean.TRUE); }

    public SerialNumber[] getUnregisteredSerialSet() { return serialSet(Boolean.FALSE); }

    /**
     * @return the unregistered serial of a product with this id and sku (-1 for any), or null
     */
    public synchronized String getUnregisteredSerial(int productId, int skuId) {
        for (SerialNumber s : getUnregisteredSerialSet()) {
            // Add-ons included: a serial carried only by an add-on with this id and sku is
            // returned too.
            for (Product p : getProductInfoSet(s.getSerial(), true)) {
                if (matches(p, productId, skuId)) return s.getSerial();
            }
        }
        return null;
    }

    public synchronized boolean isRegistered(SerialNumber s) {
        final SerialState state = (s == null) ? null : serials.get(s.getSerial());
        return state != null && state.registered;
    }

    public boolean anyUnregistered() { return getUnregisteredSerialSet().length > 0; }

    /** Forgets the serial and drops its products. */
    public boolean removeSerial(String serial) { return removeSerial(serial, true, true); }

    /**
     * @param check refuse a serial that is not valid
     */
    public boolean removeSerial(String serial, boolean check) {
        // Unlike the other forms, refuses a serial of invalid syntax or with a recorded error.
        if (check && !isSerialValid(serial)) return false;
        return removeSerial(serial, true, true);
    }

    /**
     * @param force drop the products even when their networked license is held
     * @param remove drop the products that carry the serial too
     */
    public synchronized boolean removeSerial(String serial, boolean force, boolean remove) {
        // True when either the serial or a product was removed.
        boolean removed = serials.remove(keyOf(serial)) != null;
        if (remove) {
            // Looked up by the same key as the serial map.
            for (Product p : getProductInfoSet(keyOf(serial), true)) removed |= removeProductInfo(p, force);
        }
        return removed;
    }

    public synchronized LicensePackage[] getSlipSet() { return slips.toArray(new LicensePackage[slips.size()]); }

    public synchronized LicensePackage[] getSlipSet(String productName) {
        final List<LicensePackage> result = new ArrayList<LicensePackage>();
        for (SignedSlip slip : slips) {
            for (Product p : slip.getProductLicenses()) {
                // A null name matches nothing; a slip is listed once even when several of its
                // products match.
                if (productName != null && productName.equals(p.getProduct())) {
                    result.add(slip);
                    break;
                }
            }
        }
        return result.toArray(new LicensePackage[result.size()]);
    }

    public LicensePackage fromString(String data) throws SanctException {
        try {
            return new SignedSlip(data);
        } catch (IOException e) {
            // Only IOException becomes 7002; other failures of the parser pass through.
            throw new SlipException(7002);
        }
    }

    public void importSlip(File f, boolean zip) throws SanctException { importSlip(f, zip, false); }

    /**
     * Imports a license file (zip: the first .slip entry of a zip file) into the root directory.
     *
     * @param force take it even when the store holds the same or a newer license
     */
    public synchronized void importSlip(File f, boolean zip, boolean force) throws SanctException {
        checkInitialized();
        // A zip is read for its first slip entry only.
        final SignedSlip slip = zip ? readZippedSlip(f) : readSlip(f);
        // Verified before the store or the disk is touched.
        verify(slip);
        importVerified(slip, force, FEATURE_ALL);
    }

    /**
     * @param delaySave keep the license in memory only, without writing its file and the records
     */
    public synchronized void importSlip(String slip, boolean delaySave) throws SanctException {
        checkInitialized();
        final SignedSlip signed = (SignedSlip) fromString(slip);
        verify(signed);
        if (delaySave) {
            // Kept in memory only: no file is written, no path recorded and synch is not called.
            if (!acceptSlip(signed, null, false, FEATURE_ALL)) throw new SlipException(7030);
            fireProductsChanged();
        } else {
            importVerified(signed, false, FEATURE_ALL);
        }
    }

    /**
     * Takes the license into the store; writeSlipToFile keeps it on disk.
     */
    public synchronized void importSlip(LicensePackage slip, boolean overwrite) throws SanctException {
        checkInitialized();
        // Only SignedSlip instances are taken.
        if (!(slip instanceof SignedSlip)) throw new SlipException(7002);
        final SignedSlip signed = (SignedSlip) slip;
        verify(signed);
        // The target path is recorded, but the file is not written here and the records are not
        // synched.
        if (!acceptSlip(signed, targetFile(signed).getPath(), overwrite, FEATURE_ALL)) throw new SlipException(7030);
        fireProductsChanged();
    }

    private void importVerified(SignedSlip slip, boolean force, int kinds) throws SanctException {
        final File target = targetFile(slip);
        // Taking comes first: a refused license is neither written nor synched.
        if (!acceptSlip(slip, target.getPath(), force, kinds)) throw new SlipException(7030);
        // Not written when it already sits at its target file, which targetFile returns for a
        // .slip in the root or default directory.
        if (slip.getFilePath() == null || !new File(slip.getFilePath()).equals(target)) writeSlipToFile(slip);
        // Writes the counters of the new products.
        synch();
        LicenseLog.success("Imported " + target.getName());
        fireProductsChanged();
    }

    /**
     * Where a license is kept: a .slip file of the root directory, named after the file it came
     * from or else after its serial number.
     */
    private File targetFile(SignedSlip slip) {
        final String source = slip.getFilePath();
        // A .slip file already in the root or default directory stays where it is.
        if (source != null && PathUtil.getExtension(source).equalsIgnoreCase(Data.SLIP_EXT)) {
            final File file = new File(source);
            if (rootDir.equals(file.getParentFile()) || defaultDir.equals(file.getParentFile())) return file;
        }
        String name = slip.getFileName();
        // The extension is dropped: "my lic (2).txt" gives "my lic (2)"; a name whose only dot is
        // its first char, such as ".slip", is kept whole.
        if (name != null && name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
        if (name == null || name.length() == 0) {
            final String serial = slip.getSerialNumber();
            final Product[] licensed = slip.getProductLicenses();
            // Without a file name: Data.ACTIVATION_SLIP, Data.LicDelimiter, then the serial, else
            // the first product's random key, else "license".
            name = Data.ACTIVATION_SLIP + Data.LicDelimiter
                   + ((serial != null) ? serial : (licensed.length > 0 ? licensed[0].getRandomKey() : "license"));
        }
        // Every char outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_': "my lic (2)" gives
        // "my_lic__2_" before the extension is added.
        return new File(rootDir, name.replaceAll("[^A-Za-z0-9._-]", "_") + Data.SLIP_EXT);
    }

    private static SignedSlip readZippedSlip(File f) throws SlipException {
        try {
            final ZipInputStream zip = new ZipInputStream(new FileInputStream(f));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // Directory entries and entries of other extensions are passed over; the first
                    // matching entry wins.
                    if (!entry.isDirectory() && PathUtil.getExtension(entry.getName()).equalsIgnoreCase(Data.SLIP_EXT)) {
                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The entry is copied out before parsing, so the parser gets a stream of
                        // this entry alone.
                        zip.transferTo(bytes);
                        final SignedSlip slip = new SignedSlip(new java.io.ByteArrayInputStream(bytes.toByteArray()));
                        // Only the entry's base name is kept, without its path inside the zip; no
                        // file path is set.
                        slip.setFileName(new File(entry.getName()).getName());
                        return slip;
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException | RuntimeException e) {
            // reported below
        }
        // Reached when no entry matches or reading fails: both give 7002.
        throw new SlipException(7002);
    }

    /**
     * Writes the license to its file in the root directory.
     */
    public synchronized void writeSlipToFile(LicensePackage slip) throws SanctException {
        checkInitialized();
        if (!(slip instanceof SignedSlip)) throw new SlipException(7002);
        final SignedSlip signed = (SignedSlip) slip;
        final File target = targetFile(signed);
        // After writing, name and path point at the target, so targetFile returns the same file
        // next time.
        signed.writeSlipToFile(target);
        signed.setFileName(target.getName());
        signed.setFilePath(target.getPath());
    }

    /**
     * Writes the store's license of that file name again to the root directory.
     */
    public synchronized void writeSlipToFile(String fn) throws SanctException {
        checkInitialized();
        // Only the name part of fn is used for the lookup.
        final String name = new File(fn).getName();
        for (SignedSlip slip : slips) {
            if (name.equals(slip.getFileName())) {
                // Written to the root directory even when the slip came from the default
                // directory.
                slip.writeSlipToFile(new File(rootDir, name));
                return;
            }
        }
        // 7028 when no slip of the store has that name.
        throw new SlipException(7028, fn);
    }

    /**
     * Imports the products of the kinds in mode (PERM_, TEMP_ and ADDON_ENABLEMENT bits) from a
     * license file.
     *
     * @return whether a product was imported
     */
    public synchronized boolean importAddOn(File addOnLocation, int mode) throws SanctException {
        checkInitialized();
        final SignedSlip slip = readSlip(addOnLocation);
        verify(slip);
        boolean selected = false;
        // Checked first, so a file without a selected kind is neither written nor synched and
        // raises no error.
        for (OrderedProductInfo product : slip.getProductLicenseImpls()) selected |= (kindOf(product) & mode) != 0;
        if (!selected) return false;
        // Only the products of the selected kinds are taken.
        importVerified(slip, false, mode);
        return true;
    }

    public boolean importAddOn(File addOnLocation) throws SanctException {
        return importAddOn(addOnLocation, ADDON_ENABLEMENT);
    }

    /**
     * Imports the add-ons of every license file in the slip import directory; a file that fails
     * becomes a warning.
     */
    public synchronized void importAllAddOns() {
        final File[] files = (slipImportDir == null) ? null : slipImportDir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            // Files directly in the root directory are skipped, as load() reads those.
            if (!file.isFile() || !isSlipFile(file) || file.getParentFile().equals(rootDir)) continue;
            try {
                importAddOn(file);
            } catch (SanctException e) {
                // Warned without renaming the file.
                warn(e, file, false);
            }
        }
    }

    public NetworkedLicense createManualLicense(Product context) throws SanctException {
        // the borrow terms are recorded through a handler, even when no caller listens
        return createLicense(context, (id, license, heartbeat, code) -> code, true);
    }

    /**
     * Creates the license for the product's license server: FLEXlm or ELC. The ELC client reports
     * its calls through a BorrowerEventHandler around the handler.
     */
    public NetworkedLicense createLicense(Product context, EventHandler handler, boolean autoFreeManual) throws SanctException {
        final NetworkedLicense license;
        switch (context.getLserverType()) {
            case LSERVER_FLEXLM:
                license = new FlexlmLicense(context);
                break;
            case LSERVER_BELISE:
                // bound before the events come: a borrow records its terms in the borrower
                if (((OrderedProductInfo) context).getBorrower() == null) loadBorrower(context);
                // Without a handler the ELC client gets no BorrowerEventHandler.
                license = new BeliseLicense(context, (handler == null) ? null : new BorrowerEventHandler(this, handler), autoFreeManual);
                break;
            default:
                // 7040 for any other server type, naming the product title.
                throw new SlipException(7040, String.valueOf(context.getTitle()));
        }
        // The product keeps the new license in place of any earlier one.
        context.setLicense(license);
        return license;
    }

    public String getNetworkedErrorMsg(int errorCode) { return LicenseErrors.getMessage(errorCode); }

    /**
     * Binds the product to its stored borrower, or to a new one that starts from the first and
     * last use of the product's counter record.
     */
    public synchronized void loadBorrower(Product context) {
        final OrderedProductInfo info = (OrderedProductInfo) context;
        final Properties stored = (info.getRandomKey() == null) ? null : borrowers.get(info.getRandomKey());
        final Borrower borrower = (stored != null) ? new Borrower(stored) : new Borrower();
        if (stored == null && info.getLicenseData() != null) {
            // A new borrower starts from the counter record's first and last use.
            borrower.setFirstUsed(info.getLicenseData().getFirstUsed());
            borrower.setLastUsed(info.getLicenseData().getLastUsed());
        }
        // Only bound to the product; saveBorrower or storeBorrower keeps it in the info file.
        info.setBorrower(borrower);
    }

    public void saveBorrower(Product context) {
        try {
            storeBorrower((OrderedProductInfo) context);
        } catch (SlipException e) {
            // Failures are logged, not reported to the caller.
            LicenseLog.error(e.getMessage());
        }
    }

    /**
     * Records a use of a borrowed license; on checkout the license's borrow terms are recorded.
     */
    synchronized void touchBorrower(OrderedProductInfo info, boolean checkedIn) throws SlipException {
        if (info.getBorrower() == null) loadBorrower(info);
        // With checkedIn, the borrower takes over the terms of the product's current license.
        if (checkedIn && info.getLicense() != null) info.changeBorrower(info.getLicense());
        storeBorrower(info);
    }

    /**
     * Keeps the product's borrower with its counters.
     */
    synchronized void storeBorrower(OrderedProductInfo info) throws SlipException {
        // 7034: a borrower cannot be kept for a product without random key.
        if (info.getRandomKey() == null) throw new SlipException(7034);
        if (info.getBorrower() == null) loadBorrower(info);
        borrowers.put(info.getRandomKey(), info.getBorrower().getEntries());
        // Writes the whole info file, not just this borrower.
        synch();
    }

    public synchronized boolean isExpirationMonitorThreadRunning() {
        return expirationMonitor != null && expirationMonitor.isRunning();
    }

    public synchronized boolean startExpirationMonitorThread(List<Integer> families, IExpirationCallbackHandler callbackHandler) {
        // One monitor at a time: false while the previous one still runs.
        if (isExpirationMonitorThreadRunning()) return false;
        expirationMonitor = new ExpirationMonitor(families, this, callbackHandler);
        expirationMonitor.start();
        return true;
    }

    public synchronized boolean startExpirationMonitorThread(List<Integer> families, IExpirationCallbackHandler callbackHandler, int interval) {
        if (isExpirationMonitorThreadRunning()) return false;
        expirationMonitor = new ExpirationMonitor(families, this, callbackHandler, interval);
        expirationMonitor.start();
        return true;
    }

    /**
     * Not synchronized: the monitor holds its lock while it reads the store, so stopping it under
     * the store's lock could deadlock.
     */
    public void stopExpirationMonitorThread() {
        final ExpirationMonitor monitor;
        synchronized (this) { monitor = expirationMonitor; }
        // Only asks the monitor to stop; it may still run when this returns.
        if (monitor != null) monitor.requestStop();
    }

    public synchronized boolean isSubscriptionAndMaintenanceMonitorRunning() {
        return verificationThread != null && verificationThread.isRunning();
    }

    /**
     * Makes the monitor verify the product at its next check.
     */
    public void configureSubscriptionAndMaintenanceMonitor(Product product) {
        ((OrderedProductInfo) product).setNextVerificationTime(0L);
    }

    /**
     * Adds the products under subscription or maintenance to the list.
     */
    public void getSubscriptionAndMaintenanceProductInfoSet(List<Product> list) {
        // The list is appended to, not cleared.
        list.addAll(Arrays.asList(select(p -> p.isSubscription() || p.getMaintenanceExpiration() > 0)));
    }

    public boolean startSubscriptionAndMaintenanceMonitor(List<Integer> families, ILicenseVerificationCallback callback) {
        return startVerification(new VerificationThread(families, this, callback));
    }

    public boolean startSubscriptionAndMaintenanceMonitor(List<Integer> families, ILicenseVerificationCallback c, IDebugLicenseVerificationCallback d) {
        return startVerification(new VerificationThread(families, this, c, d));
    }

    public boolean startSubscriptionAndMaintenanceMonitor(List<Integer> families, ILicenseVerificationCallback c, IDebugLicenseVerificationCallback d, int pollingInterval) {
        return startVerification(new VerificationThread(families, this, c, d, pollingInterval));
    }

    private synchronized boolean startVerification(VerificationThread thread) {
        // False while a previous thread still runs, also after exitThread until it has ended.
        if (isSubscriptionAndMaintenanceMonitorRunning()) return false;
        verificationThread = thread;
        verificationThread.start();
        return true;
    }

    /**
     * Not synchronized, for the same reason as stopExpirationMonitorThread: the thread holds its
     * own lock while it checks against the store.
     */
    public void stopSubscriptionAndMaintenanceMonitor() {
        final VerificationThread thread;
        synchronized (this) { thread = verificationThread; }
        // Only asks the thread to exit; it may still run when this returns.
        if (thread != null) thread.exitThread();
    }

    private File getUserInfoFile() { return new File(infoDir, Data.RegProperties); }

    /**
     * Keeps the user's data in the info directory.
     */
    public synchronized void setUserInfo(Registrant r) {
        userInfo = r;
        if (r == null) {
            // Clearing the user data deletes its file.
            getUserInfoFile().delete();
            return;
        }
        try {
            final OutputStream out = new FileOutputStream(getUserInfoFile());
            try {
                r.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The data stays set in memory when it cannot be written.
            LicenseLog.error("User data not saved: " + e);
        }
    }

    public synchronized Registrant getUserInfo() {
        // Read from the file once; after a failed read the next call tries again.
        if (userInfo == null && infoDir != null && getUserInfoFile().isFile()) {
            final Registrant stored = new Registrant();
            try {
                loadFile(stored, getUserInfoFile());
                userInfo = stored;
            } catch (IOException e) {
                LicenseLog.error("User data not read: " + e);
            }
        }
        return userInfo;
    }

    public Span getSpanHelper() { return new Span(); }

    /**
     * Sets a deployed product's maintenance expiration and update level. The vendor signs the
     * change, so it is taken only when its signature verifies.
     *
     * @return 0, ERROR_INVALID_LIC for a product the store does not deploy, or the code of the
     *         failed signature check
     */
    public synchronized int updateDeployment(Product context, long maintExpiration, String updateLevel, String signature) {
        if (!products.contains(context) || context.getDeploymentType() == DEPLOY_TYPE_NONE) {
            // A product the store does not hold, or one not deployed, is refused before any
            // signature check.
            return SanctLicenseState.ERROR_INVALID_LIC;
        }
        final SignedSlip deployment = new SignedSlip();
        // The values go into an envelope that the slip signature check verifies; the product
        // changes only when it passes.
        deployment.envelope.put("deploy.rndkey", String.valueOf(context.getRandomKey()));
        deployment.envelope.put("deploy.med", Long.toString(maintExpiration));
        deployment.envelope.put("deploy.updatelevel", String.valueOf(updateLevel));
        if (signature != null) deployment.envelope.put(com.tormevo.sanctuary.srs.v8.common.SignatureVerifier.SIGNATURE_KEY, signature);
        try {
            verify(deployment);
        } catch (SanctException e) {
            LicenseLog.warning("Deployment update refused: " + e.getMessage());
            // Returns the failing code, 7013 for a bad signature.
            return e.getCode();
        }
        // Changed only after the signature check passed.
        context.setCustomAttribute("med", Long.toString(maintExpiration));
        context.setCustomAttribute("updatelevel", updateLevel);
        // A write error is only logged; the change stays in memory and 0 is still returned.
        synchQuietly();
        fireProductsChanged();
        return 0;
    }

    /**
     * Renews the eSlip products of the given families whose term is within their renewal days,
     * through the update service; each failure reaches the listener.
     */
    public void configSilentActivation(boolean allowOverQuota, ILicenseRenewalListener renewalListener, ILicenseRenewalPreferences prefs, Set<Integer> families) {
        final SanctLicenseUpdateManager updater = new SanctLicenseUpdateManager();
        for (OrderedProductInfo product : select(p -> p.isESlip() && families.contains(p.getProductId()))) {
            // A positive renewal-days preference overrides the product's own value.
            final int renewalDays = (prefs != null && prefs.getRenewalDays() > 0) ? prefs.getRenewalDays() : product.getESlipRenewalDays();
            // Renewal starts at the renewal days or fewer: with 30 renewal days, 30 days left
            // renews and 31 does not.
            if (product.getDaysLeft() > renewalDays) continue;
            final ILicenseUpdateResponse check = updater.checkForUpdates0(this, new String[] { product.getSerialNo() });
            // The update runs only when the check reported no errors; the errors of both go to the
            // listener.
            if (!reportRenewalErrors(check, renewalListener)) {
                reportRenewalErrors(updater.update0(check, this), renewalListener);
            }
        }
    }

    private static boolean reportRenewalErrors(ILicenseUpdateResponse response, ILicenseRenewalListener listener) {
        // The response must be a SanctLicenseUpdateResponse.
        final ILicenseUpdateError[] errors = ((SanctLicenseUpdateResponse) response).getErrors();
        for (ILicenseUpdateError error : errors) {
            if (listener != null) listener.renewalFailed(error);
        }
        return errors.length > 0;
    }

    private static String[] splitSerials(String serials) {
        // Splits on runs of whitespace, commas and semicolons: "A1, B2;C3" gives A1, B2 and C3; a
        // leading comma or semicolon gives an empty first item, which callers skip.
        return (serials == null) ? new String[0] : serials.trim().split("[\\s,;]+");
    }

    /**
     * Registers the serials of products in the store for the user.
     *
     * @return for each serial, its SerialNumber when registered or a SlipWarning when refused
     */
    public synchronized Vector registerLocal(String serials, String name, String company, String phone, String address, String city, String state, String zipcode, String email) {
        // The user data is replaced before registration, with no second address line.
        setUserInfo(newRegistrant(name, company, phone, address, null, city, state, zipcode, email));
        final Vector result = new Vector();
        for (String serial : splitSerials(serials)) {
            if (serial.length() == 0) continue;
            // Only serials of products the store holds are taken.
            final SerialNumber sn = putSerial(serial);
            if (sn == null) {
                result.add(new SlipWarning(new SlipException(SanctLicenseState.ERROR_INVALID_SERIAL, serial), WARNING_CORRUPTED));
            } else {
                final SerialState stateOf = this.serials.get(sn.getSerial());
                // The error is reset together with the registration.
                stateOf.registered = true;
                stateOf.error = SanctLicenseState.VALID_SERIAL;
                result.add(sn);
            }
        }
        // Written once, after all serials.
        synchQuietly();
        fireProductsChanged();
        return result;
    }

    private static Registrant newRegistrant(String name, String company, String phone, String address1, String address2, String city, String state, String zipcode, String email) {
        final String n = (name == null) ? "" : name.trim();
        final int space = n.lastIndexOf(' ');
        // Split at the last space: "A B C" gives first name "A B" and last name "C"; a single word
        // is the first name with no last name.
        return new Registrant((space > 0) ? n.substring(0, space) : n, (space > 0) ? n.substring(space + 1) : null,
                              company, phone, address1, address2, city, state, zipcode, email);
    }

    /**
     * Sends the registration to the registration service and imports the licenses it returns.
     *
     * @return the serials registered, the service's refusals (ILicenseUpdateError) and the
     *         licenses that could not be imported (SlipWarning)
     */
    public Vector registerRemote(String serials, String name, String company, String phone, String addressLine1, String addressLine2, String city, String state, String zipcode, String email, int hashingMethod) {
        final Registrant registrant = newRegistrant(name, company, phone, addressLine1, addressLine2, city, state, zipcode, email);
        setUserInfo(registrant);
        final Vector result = new Vector();
        final List<String> sent = new ArrayList<String>();
        for (String serial : splitSerials(serials)) {
            // Sent in normal form, or as typed when the syntax is invalid.
            if (serial.length() > 0) sent.add(keyOf(serial));
        }
        final Properties request = new Properties();
        request.putAll(registrant);
        request.setProperty("serials", String.join(",", sent));
        request.setProperty("session", Integer.toString(getSessionId()));
        request.setProperty("hash", Integer.toString(hashingMethod));
        try {
            final String answer = new SanctLicenseUpdateManager().postRequest(PropertiesEncoderDecoder.encode(request), 1);
            final ILicenseUpdateResponse response = ILicenseUpdateResponse.LicenseUpdateResponseFactory.newLicenseUpdateResponse(answer);
            for (ILicenseUpdateLicense license : response.getLicenses()) {
                try {
                    // A refused license becomes a warning; the others are still imported and
                    // written.
                    importSlip(license.getLicenseBits(), false);
                } catch (SanctException e) {
                    result.add(new SlipWarning(e, WARNING_REFUSED));
                }
            }
            // A global error is reported once and keeps every serial from being marked registered.
            if (response.getError("global") != null) result.add(response.getError("global"));
            for (String serial : sent) {
                final ILicenseUpdateError error = response.getError(serial);
                if (error != null) {
                    // A serial's own error is recorded as its serial error.
                    setSerialError(serial, error.getLastErrorCode());
                    result.add(error);
                } else if (response.getError("global") == null) {
                    // allowUnknown: the serial is marked even when the store holds no product for
                    // it.
                    final SerialNumber sn = putSerial(serial, true);
                    if (sn != null) {
                        this.serials.get(sn.getSerial()).registered = true;
                        result.add(sn);
                    }
                }
            }
        } catch (IOException e) {
            // A connection failure becomes a global RenewalError with code 4; other failures of
            // the exchange code 5.
            result.add(new RenewalError(e, Messages.getString("SanctLicenseUpdateManager.UPDATE_ERROR_CONNECTING"), 4, "global"));
        } catch (SanctException e) {
            result.add(new RenewalError(e, e.getMessage(), 5, "global"));
        }
        // Serial errors and registrations are written even when the exchange failed.
        synchQuietly();
        fireProductsChanged();
        return result;
    }

    /**
     * @return whether the store holds an active license of the product
     */
    private boolean isLicensed(int productId, int skuId) {
        final Product product = getProductInfo(productId, skuId);
        return product != null && isActive(product);
    }

    public boolean launchWizard(int productId, int skuId, Frame frame, Class ownerClass, String title) {
        return launchWizard(productId, skuId, frame, (Image) null, title);
    }

    public boolean launchWizard(int productId, int skuId, Frame frame, Class ownerClass, String title, String resPrefix) {
        return launchWizard(productId, skuId, frame, (Image) null, title);
    }

    /**
     * A modal dialog that takes a serial number or a license file to import.
     *
     * @return whether the product is licensed when the dialog closes
     */
    public boolean launchWizard(int productId, int skuId, Frame frame, Image icon, String title) {
        RegWizardLog.tryOpen();
        RegWizardLog.start();
        RegWizardLog.info("Registration wizard for product " + productId + "/" + skuId);
        // Without a display no dialog is shown; the result is whether the product is licensed
        // already.
        if (GraphicsEnvironment.isHeadless()) {
            RegWizardLog.error("No display for the registration wizard");
            return isLicensed(productId, skuId);
        }
        final JDialog dialog = newDialog(frame, icon, title);
        final JTextField serialField = new JTextField(new LengthLimitedDocument(64), null, 30);
        final JLabel status = new JLabel(getTextWizardInstructions(productId));
        final JButton browse = new JButton("License file...");
        final JButton register = new JButton("OK");
        final JButton close = new JButton("Close");
        browse.addActionListener(e -> {
            final JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                // A chosen file goes through the same path as a typed answer.
                status.setText(applyWizardAnswer(chooser.getSelectedFile().getPath()));
            }
        });
        register.addActionListener(e -> status.setText(applyWizardAnswer(serialField.getText())));
        close.addActionListener(e -> dialog.dispose());
        final JPanel fields = new JPanel(new GridLayout(0, 1));
        fields.add(new JLabel("Serial number"));
        fields.add(serialField);
        final JPanel buttons = new JPanel();
        buttons.add(browse);
        buttons.add(register);
        buttons.add(close);
        dialog.add(status, BorderLayout.NORTH);
        dialog.add(fields, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        // Modal: this blocks until the dialog closes.
        dialog.setVisible(true);
        // Checked after the dialog closes, so licenses imported through it count.
        final boolean licensed = isLicensed(productId, skuId);
        RegWizardLog.info("Registration wizard closed, licensed = " + licensed);
        RegWizardLog.stop();
        return licensed;
    }

    private static JDialog newDialog(Frame frame, Image icon, String title) {
        final JDialog dialog = new JDialog(frame, title, true);
        if (icon != null) dialog.setIconImage(icon);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setLayout(new BorderLayout());
        return dialog;
    }

    /**
     * Takes a wizard answer: the path of a license file to import, or else a serial number.
     *
     * @return what became of it, for the user
     */
    private String applyWizardAnswer(String answer) {
        final String text = (answer == null) ? "" : answer.trim();
        final File file = new File(text);
        // An existing file wins: text naming a file is never taken as a serial.
        if (text.length() > 0 && file.isFile()) {
            try {
                // A ".zip" ending in any case selects the zipped import.
                importSlip(file, file.getName().toLowerCase().endsWith(".zip"));
                RegWizardLog.success("Imported " + file.getName());
                return "Imported " + file.getName();
            } catch (SanctException e) {
                RegWizardLog.error(file.getName(), e);
                return e.getMessage();
            }
        }
        // Invalid syntax is refused before any registration, without touching the store.
        if (normalize(text) == null) {
            RegWizardLog.warning("Serial refused: " + text);
            return Messages.getString("SlipException.5") + ": " + text;
        }
        // registered with the user's data: here when the store holds the serial, else by the service
        final Registrant user = (getUserInfo() != null) ? getUserInfo() : new Registrant();
        // First and last name joined with a space; newRegistrant trims and splits them again at
        // the last space.
        final String name = Objects.toString(user.get(Registrant.FIRST_NAME), "") + " " + Objects.toString(user.get(Registrant.LAST_NAME), "");
        // putSerial here already adds the serial state when the store holds a product with it; the
        // service is asked only otherwise, with hashing method 0.
        final Vector result = (putSerial(text) != null)
            ? registerLocal(text, name, user.get(Registrant.COMPANY), user.get(Registrant.PHONE), user.get(Registrant.ADDRESS),
                            user.get(Registrant.CITY), user.get(Registrant.STATE), user.get(Registrant.ZIPCODE), user.get(Registrant.EMAIL))
            : registerRemote(text, name, user.get(Registrant.COMPANY), user.get(Registrant.PHONE), user.get(Registrant.ADDRESS),
                             user.get(Registrant.ADDRESS2), user.get(Registrant.CITY), user.get(Registrant.STATE),
                             user.get(Registrant.ZIPCODE), user.get(Registrant.EMAIL), 0);
        // both replace the user's data with what they were given; registerLocal has no second address line
        setUserInfo(user);
        final StringBuilder shown = new StringBuilder();
        for (Object item : result) {
            final String line = (item instanceof SerialNumber) ? "Serial registered: " + ((SerialNumber) item).getSerial()
                : (item instanceof ILicenseUpdateError) ? ((ILicenseUpdateError) item).getLastErrorMessage() : ((SlipWarning) item).getMessage();
            if (item instanceof SerialNumber) RegWizardLog.success(line);
            else RegWizardLog.warning(line);
            // Lines joined by single spaces.
            shown.append(shown.length() > 0 ? " " : "").append(line);
        }
        return shown.toString();
    }

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title) {
        launchInfoEditor(productId, skuId, frame, (Image) null, title, 0);
    }

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title, int width) {
        launchInfoEditor(productId, skuId, frame, (Image) null, title, width);
    }

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title, String resPrefix) {
        launchInfoEditor(productId, skuId, frame, (Image) null, title, 0);
    }

    public void launchInfoEditor(int productId, int skuId, Frame frame, Class cls, String title, String resPrefix, int width) {
        launchInfoEditor(productId, skuId, frame, (Image) null, title, width);
    }

    public void launchInfoEditor(int productId, int skuId, Frame frame, Image icon, String title) {
        launchInfoEditor(productId, skuId, frame, icon, title, 0);
    }

    /**
     * A modal dialog that edits the user's data; OK keeps it in the info directory.
     *
     * @param width the dialog width, 0 for its natural width
     */
    public void launchInfoEditor(int productId, int skuId, Frame frame, Image icon, String title, int width) {
        RegWizardLog.tryOpen();
        RegWizardLog.start();
        RegWizardLog.info("User data editor for product " + productId + "/" + skuId);
        if (GraphicsEnvironment.isHeadless()) {
            RegWizardLog.error("No display for the user data editor");
            return;
        }
        // Empty fields when no user data is stored.
        final Registrant current = (getUserInfo() != null) ? getUserInfo() : new Registrant();
        final JDialog dialog = newDialog(frame, icon, title);
        final JPanel fields = new JPanel(new GridLayout(0, 2));
        final JTextField[] inputs = new JTextField[Registrant.FIELDS.length];
        for (int i = 0; i < inputs.length; i++) {
            // Fields follow Registrant.FIELDS; USER_LABELS must have the same order and at least
            // as many entries.
            inputs[i] = new JTextField(new LengthLimitedDocument(80), current.get(Registrant.FIELDS[i]), 20);
            // The first and last fields are the required ones, marked with Data.Star.
            fields.add(new JLabel(USER_LABELS[i] + (i == 0 || i == inputs.length - 1 ? Data.Star : "")));
            fields.add(inputs[i]);
        }
        final JButton ok = new JButton("OK");
        final JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            // OK is refused while either required field is blank after trimming.
            if (inputs[0].getText().trim().length() == 0 || inputs[inputs.length - 1].getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(dialog, Data.Required);
                return;
            }
            final Registrant edited = new Registrant();
            // All fields are trimmed and replace the stored data.
            for (int i = 0; i < inputs.length; i++) edited.set(Registrant.FIELDS[i], inputs[i].getText().trim());
            setUserInfo(edited);
            RegWizardLog.success("User data saved");
            dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        final JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        dialog.add(new JLabel(Data.Required), BorderLayout.NORTH);
        dialog.add(fields, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        // Only the width changes; the packed height stays.
        if (width > 0) dialog.setSize(width, dialog.getHeight());
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
        RegWizardLog.stop();
    }

    /**
     * The registration wizard on the console: asks for a serial number or a license file until the
     * product is licensed or the answer is empty.
     */
    public void launchTextWizard(int productID, int skuID) {
        System.out.println(getTextWizardInstructions(productID) + " An empty line ends.");
        // Ends once the product is licensed, or on an empty line or end of input.
        while (!isLicensed(productID, skuID)) {
            System.out.print("> ");
            final String answer = readConsoleLine();
            if (answer == null || answer.trim().length() == 0) break;
            System.out.println(applyWizardAnswer(answer));
        }
        System.out.println(isLicensed(productID, skuID) ? "The product is licensed." : "The product is not licensed.");
    }

    public String getTextWizardInstructions(int productID) {
        final Product product = getProductInfo(productID, -1);
        final String name = (product != null && product.getTitle() != null) ? product.getTitle() : "product " + productID;
        return "To license " + name + ", enter its serial number or the path of its license file.";
    }

    /**
     * Asks a yes/no question on the console until it gets one of the two labels; an empty answer
     * takes the default, if there is one.
     */
    public boolean askTextWizardQuestion(String question, String noLabel, String yesLabel, Boolean defaultAnswer) {
        while (true) {
            System.out.print(question + " [" + noLabel + "/" + yesLabel + "] ");
            final String answer = readConsoleLine();
            // End of input takes the default, or no when there is none.
            if (answer == null) return (defaultAnswer != null) && defaultAnswer.booleanValue();
            final String a = answer.trim();
            // Labels match ignoring case; the yes label is tried first, so equal labels answer
            // yes.
            if (a.equalsIgnoreCase(yesLabel)) return true;
            if (a.equalsIgnoreCase(noLabel)) return false;
            // An empty answer without default asks again, as does any other answer.
            if (a.length() == 0 && defaultAnswer != null) return defaultAnswer.booleanValue();
        }
    }

    /**
     * Reads one line of System.in without buffering ahead, so later reads see the rest.
     */
    private static String readConsoleLine() {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c;
            // One byte at a time, so no input past the newline is consumed.
            while ((c = System.in.read()) != -1 && c != '\n') {
                // Dropping '\r' makes "\r\n" line ends read like "\n".
                if (c != '\r') line.write(c);
            }
            // End of input with nothing read gives null; a last line without newline is still
            // returned.
            if (c == -1 && line.size() == 0) return null;
        } catch (IOException e) {
            return null;
        }
        // The bytes are decoded as UTF-8.
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
