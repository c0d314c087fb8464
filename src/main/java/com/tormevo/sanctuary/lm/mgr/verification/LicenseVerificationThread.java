package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.lm.util.PathUtil;

import java.util.List;

public class LicenseVerificationThread extends Thread {

    private int intervalMinutes;
    private List<Integer> productIds;
    private LicenseVerifier client;
    private ILicenseVerificationCallback callback;
    private IDebugLicenseVerificationCallback debugCallback;
    private SlipManager slipManager;
    private volatile boolean running;

    /**
     * Creates the verification client and makes sure the
     * interval points at a valid value.
     */
    private void initialize() {
        // The client receives the callbacks as they stand at construction; setCallback later
        // updates both places.
        this.client = new LicenseVerifier(this.productIds, this.slipManager, this.callback, this.debugCallback);
        // Zero or negative intervals fall back to DEFAULT_RETRY_MINUTES.
        if (this.intervalMinutes <= 0) {
            this.intervalMinutes = LicenseMessages.DEFAULT_RETRY_MINUTES;
        }
    }

    /**
     * Delegating constructor.
     */
    public LicenseVerificationThread(List<Integer> productIds,
                                     SlipManager slipManager,
                                     ILicenseVerificationCallback callback) {
        this(productIds, slipManager, callback, null, LicenseMessages.DEFAULT_RETRY_MINUTES);
    }

    /**
     * Delegating constructor.
     */
    public LicenseVerificationThread(List<Integer> productIds,
                                     SlipManager slipManager,
                                     ILicenseVerificationCallback callback,
                                     IDebugLicenseVerificationCallback debugCallback) {
        this(productIds, slipManager, callback, debugCallback, LicenseMessages.DEFAULT_RETRY_MINUTES);
    }

    /**
     * Creates a new instance of the {@link LicenseVerificationThread}.
     * Calling the start() method will initiate the continuous verification
     * thread.
     *
     * @param productIds A collection of product IDs that will be used to verify license information.
     * @param slipManager The SlipManager object that will be used to update license information.
     * @param callback Optional callback class will be notified in the event a license update has been received.
     * @param debugCallback Optional callback will be notified with information related to the progress of the
     *		license verification calls.
     * @param intervalMinutes The number of minutes to wait between each verification call.
     */
    public LicenseVerificationThread(List<Integer> productIds,
                                     SlipManager slipManager,
                                     ILicenseVerificationCallback callback,
                                     IDebugLicenseVerificationCallback debugCallback,
                                     int intervalMinutes) {
        this.productIds = productIds;
        this.slipManager = slipManager;
        this.callback = callback;
        this.debugCallback = debugCallback;
        this.intervalMinutes = intervalMinutes;
        this.client = null;
        initialize();
    }

    @Override
    public void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
    	// With an unusable client the thread reports once through the debug callback, clears
    	// running and exits without verifying.
    	if(!this.client.isReady()) {
    		if (this.debugCallback != null) {
	        	String dbgMessage = PathUtil.format(LicenseMessages.MSG_INVALID_PARAMETERS, PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()));
	        	this.debugCallback.debugMessage(dbgMessage);
	        }
	        shutdown();
	        return;
    	}
        if (this.debugCallback != null) {
        	String describedProductIds = this.client.describeProductIds();
        	String dbgMessage = PathUtil.format(LicenseMessages.MSG_VERIFICATION_STARTED, PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()), describedProductIds);
        	this.debugCallback.beginVerificationThread(dbgMessage);
        }
        // Waits on this thread object, the same monitor that shutdown() locks to notify.
        synchronized (this) {
            while (running) {
            	client.checkLicensesQuietly();
                try {
                    // A value above 35,791 minutes overflows the int product.
                    wait(intervalMinutes * LicenseMessages.MILLIS_PER_MINUTE_VALUE);
                } catch (InterruptedException e) {
                    // An interrupt only logs the trace; the loop runs again while running is still
                    // true.
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Updates the stored field and the client, so both use the new callback.
     */
    public void setCallback(ILicenseVerificationCallback callback) {
        this.callback = callback;
        this.client.setCallback(callback);
    }

    /**
     * The exit message is sent before running is cleared, so it is reported even if the loop is
     * still in checkLicensesQuietly.
     */
    public void shutdown() {
        if (this.debugCallback != null) {
        	String dbgMessage = PathUtil.format(LicenseMessages.MSG_VERIFICATION_EXITED, new Object[] {
        		PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis())
        	});
        	this.debugCallback.endVerificationThread(dbgMessage);
        }
        synchronized (this) {
            // Setting the flag and notifying under the same lock as run() means the wakeup cannot
            // be missed between the loop test and wait.
            running = false;
            notifyAll();
        }
    }
}
