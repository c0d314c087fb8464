package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.lm.util.PathUtil;

import java.util.List;

/**
 * Thread that runs LicenseVerifier checks every intervalMinutes after an initial three minute
 * delay.
 */
public class VerificationThread extends Thread {
    private List<Integer> productIds;
    private SlipManager slipManager;
    private ILicenseVerificationCallback callback;
    private LicenseVerifier worker;
    private IDebugLicenseVerificationCallback debugCallback;
    private int intervalMinutes;
    private volatile boolean running;
    
    /**
     * The worker is built before the interval check, so it receives the raw arguments; an interval
     * of zero or less becomes 120 minutes.
     */
    private void createWorker() {
        worker = new LicenseVerifier(productIds, slipManager, callback, debugCallback);
        if (intervalMinutes <= 0) {
            // Fall back to the default interval for non-positive values
            intervalMinutes = LicenseMessages.DEFAULT_RETRY_MINUTES;
        }
    }

    public VerificationThread(List<Integer> productIds, SlipManager slipManager, ILicenseVerificationCallback callback) {
        this(productIds, slipManager, callback, null, LicenseMessages.DEFAULT_RETRY_MINUTES);
    }
    
    public VerificationThread(List<Integer> productIds,
                              SlipManager slipManager,
                              ILicenseVerificationCallback callback,
                              IDebugLicenseVerificationCallback debugCallback) {
        this(productIds, slipManager, callback, debugCallback, LicenseMessages.DEFAULT_RETRY_MINUTES);
    }
    
    /**
     * Constructs a <code>VerificationThread</code>
     * 
     * @param productIds The product ids of the licenses to check for.
     * @param slipManager The Slip Manager used to look up the licenses.
     * @param callback The Callback that notifies the Application that there
     *                 is a license problem.
     * @param debugCallback A second callback for debug messages, may be null.
     * @param intervalMinutes How long to wait between checks in minutes
     */
    public VerificationThread(List<Integer> productIds,
                              SlipManager slipManager, 
                              ILicenseVerificationCallback callback, 
                              IDebugLicenseVerificationCallback debugCallback,
                              int intervalMinutes) {
        this.productIds = productIds;
        this.slipManager = slipManager;
        this.callback = callback;
        this.debugCallback = debugCallback;
        this.intervalMinutes = intervalMinutes;
        // createWorker replaces this null at once, so worker is never null after construction.
        this.worker = null;
        this.createWorker();
    }
    
    @Override
    public void start() {
        // Set before super.start() so the loop does not see false on its first pass.
        running = true;
        super.start();
    }
    
    /**
     * Exits at once if the worker is not ready. Otherwise waits three minutes,
     * then checks the licenses every intervalMinutes for as long as the
     * running flag is true.
     */
    public void run() {       
        // Not ready means the ids or SlipManager are unsuitable; the thread logs this only if a
        // debug callback exists, then stops.
        if ( ! worker.isReady()) {
            if (null != debugCallback) {
                    debugCallback.debugMessage(
                            PathUtil
                            .format("[%s] DEBUG: Parameters passed to license verification client (SlipManager, Product ID list) must be set appropriately.",
                                    new Object[]{
                                        PathUtil
                                        .formatWithLong("%tc",
                                            PathUtil.currentTimeMillis())}));
            }
            exitThread();
            return;
         }
        
        if (null != debugCallback) {
            String ids = worker.describeProductIds();
            debugCallback.beginVerificationThread(
                            PathUtil
                            .format("[%s] DEBUG: License verification thread has started.  The following ids have been submitted to Subscription Monitor: %s",
                                    new Object[]{
                                        PathUtil
                                        .formatWithLong("%tc",
                                            PathUtil.currentTimeMillis()), ids}));
        }
        
        // Waits on this, which exitThread also locks, so exitThread can end both the start delay
        // and the interval waits.
        synchronized (this) {
            try {
                // The three minute start delay can end early through notifyAll or an interrupt;
                // the loop still runs while running is true. A stop asked before this point has
                // already notified, so the delay is skipped.
                if (running) wait(3 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (running) {
                // Runs while the monitor is held, so exitThread blocks until the check returns.
                worker.checkLicensesQuietly();
                
                try {
                    // Example: 120 minutes gives 120 * 60 * 1000 = 7200000 ms; int arithmetic
                    // overflows for intervals above about 35791 minutes.
                    wait(intervalMinutes * 60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public void setCallback(ILicenseVerificationCallback callback) {
        this.callback = callback;
        // Also updates the worker, which holds its own reference passed at construction.
        worker.setCallback(callback);
    }
    
    /**
     * Logs the exit first, then clears running under the lock and wakes any wait so the loop ends
     * after the current check.
     */
    public void exitThread() {
        if (null != debugCallback) {
            debugCallback.endVerificationThread(
                    
                    PathUtil
                    .format("[%s] DEBUG: License Verification thread has exited.",
                            new Object[]{
                                PathUtil
                                .formatWithLong("%tc",
                                    PathUtil.currentTimeMillis())}));
        }
        synchronized(this) {
            running = false;
            notifyAll();            
        }
    }
 
}
