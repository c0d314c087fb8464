package com.tormevo.sanctuary.lm.mgr.expiration;

import com.tormevo.sanctuary.c8.IExpirationCallbackHandler;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.lm.mgr.SlipManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is similar to LicenseVerificationThread. This
 * does not call the service, it reads the product entries
 * of the slip files through the SlipManager and reports
 * those with an expiring term to the IExpirationCallbackHandler.
 */
public class ExpirationMonitor extends Thread {

	/** Interval in minutes used when a non-positive interval is given: 24 hours. */
    public static final int DEFAULT_INTERVAL_MINUTES = 60 * 24;
    /**
     * Converts the interval to the millisecond timeout passed to Object.wait; at the 24-hour
     * default that is 1440 * 60000 = 86,400,000.
     */
    private static final int MILLIS_PER_MINUTE = 60000;
    private static final class Lock {}
    
    /**
     * A private monitor object, so code outside this class cannot synchronize on it or wake the
     * wait in run().
     */
    private final Object lock = new Lock();
    private SlipManager slipManager;
    private IExpirationCallbackHandler handler;
    /**
     * Volatile because requestStop() clears this flag from another thread while run() reads it.
     */
    private volatile boolean running;
    private int intervalMinutes;
    private List<Integer> productIds;

    /**
     * Sets default value for interval between checks.
     */
    private void applyDefaultInterval() {
        // Zero or negative intervals fall back to DEFAULT_INTERVAL_MINUTES, since a wait timeout
        // of zero would block until notified.
        if (intervalMinutes <= 0) {
            intervalMinutes = DEFAULT_INTERVAL_MINUTES;
        }
    }
    
    /**
     * Initializes a thread that will check for expiring licenses
     * in memory every 120 minutes.
     *
     * @param productIds The ids of products the thread will check periodically
     * @param slipManager Must point to the slip files on disk
     * @param handler An object that will receive callbacks after each check
     */
    public ExpirationMonitor(List<Integer> productIds,
    						 SlipManager slipManager,
    						 IExpirationCallbackHandler handler) {
    	
        // This default of 120 minutes is positive, so applyDefaultInterval leaves it unchanged.
        this(productIds, slipManager, handler, 120);
    }

	/**
	 * Initializes a thread that will check for expiring licenses
     * in memory.
     *
	 * @param productIds The ids of products the thread will check periodically
	 * @param slipManager Must point to the slip files on disk
     * @param handler An object that will receive callbacks after each check
	 * @param intervalMinutes The interval in minutes at which this thread
	 *                        will check the products specified.
	 */
	public ExpirationMonitor(List<Integer> productIds,
							 SlipManager slipManager,
							 IExpirationCallbackHandler handler,
                             int intervalMinutes) {
        
    	this.productIds = productIds;
        this.slipManager = slipManager;
        this.handler = handler;
        this.intervalMinutes = intervalMinutes;
        applyDefaultInterval();
    }
	
	@Override
	public void start() {
		// Set before super.start() so the new thread sees running as true when its loop begins.
		this.running = true;
		super.start();
	}
	
	@Override
	public void run() {
		// nothing to check
		if (this.handler == null || this.productIds == null ||
				this.productIds.size() == 0) {
			// A null handler or an empty id list ends the thread at once and marks it as not
			// running.
			this.requestStop();
			return;
		}
		synchronized (this.lock) {
			// The lock is held through each check, but wait releases it, so requestStop can take
			// it and notify while the thread sleeps.
			while (this.running) {
				checkExpiringLicenses();
				try {
					// The int product overflows above 35,791 minutes, because 35,792 * 60000
					// exceeds Integer.MAX_VALUE.
					this.lock.wait((this.intervalMinutes * ExpirationMonitor.MILLIS_PER_MINUTE));
				} catch (InterruptedException ex) {
					// An interrupt does not end the loop; only a false running flag does.
					ex.printStackTrace();
				}
			}
		}
	}
	
	public boolean isRunning() {
        return this.running;
    }	
	
	/**
	 * The handler's methods will be invoked by this thread periodically.
	 * Normally, the handler is set as part of the constructor call.
	 */
	public void setHandler(IExpirationCallbackHandler value) {
		this.handler = value;
	}
	
	/**
	 * Call this when ready to stop listening/verifying for expiring licenses
	 */
	public void requestStop() {
		this.running = false;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}
	
	/**
	 * For each id, add-on entries are collected first and base product entries after them; the
	 * handler is called once, with all matches together.
	 */
	private void checkExpiringLicenses() {
		// we check both add-ons and base products
		List<Product> lstResults = new ArrayList<Product>();
		Product[] products;
		for (Integer productId : this.productIds) {
			products = this.slipManager.getAddOnProductInfoSet(productId,
					-1, false);
			if (products != null) {
				for (Product product : products) {
					// A term type of zero or below, or of 7, is treated as non-expiring and
					// skipped.
					if (product.getTermTypeId() <= 0 || product.getTermTypeId() == 7) {
						// not an expiring license
						continue;
					}
					lstResults.add(product);
				}
			}
			products = this.slipManager.getProductInfoSet(productId, false);
			if (products != null) {
				for (Product product : products) {
					if (product.getTermTypeId() <= 0 || product.getTermTypeId() == 7) {
						// not an expiring license
						continue;
					}
					lstResults.add(product);
				}
			}
		}
		products = lstResults.toArray(new Product[lstResults.size()]);
		// When no product matches, the handler receives no call.
		if (products.length > 0) {
			this.handler.handleExpiringLicenses(products);
		}
	}

}
