/*
 * Runs a background thread that, for each configured product id, gathers the add-on and product
 * records from SlipManager whose term type id is above 0 and not 7, and passes them in one array
 * to the expiration handler. Call start rather than run, so the volatile running flag is set
 * before the loop; called directly, run does no check. run checks at once, then waits on a private
 * monitor for the interval, and requestStop clears the flag and notifies that monitor to end the
 * wait early.
 */
package com.tormevo.sanctuary.lm.mgr.expiration;

import com.tormevo.sanctuary.c8.IExpirationCallbackHandler;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.lm.mgr.SlipManager;

import java.util.ArrayList;
import java.util.List;

public class ExpirationChecker extends Thread {
    private List<Integer> productIds;
    private SlipManager slipManager;
    private IExpirationCallbackHandler handler;
    private volatile boolean running;
    private int intervalMinutes;
    
    /**
     * 1440 minutes; applied only to a non-positive interval, while the three-argument constructor
     * passes 120.
     */
    public static final int DEFAULT_INTERVAL_MINUTES = 24 * 60;
    private static final int MILLIS_PER_MINUTE = 1000 * 60;
    
    /**
     * Private monitor for run's wait and requestStop's notify, so no outside code can wake the
     * wait.
     */
    private final Object lock = new Lock();
    
    public ExpirationChecker(List<Integer> productIds, SlipManager slipManager, IExpirationCallbackHandler handler) {
        this(productIds, slipManager, handler, 2 * 60);
    }

    public ExpirationChecker(List<Integer> productIds, SlipManager slipManager, IExpirationCallbackHandler handler, int intervalMinutes) {
        this.productIds = productIds;
        this.slipManager = slipManager;
        this.handler = handler;
        this.intervalMinutes = intervalMinutes;
        ensureValidInterval();
    }
    
    @Override
    public void start() {
        running = true;
        super.start();
    }
    
    /**
     * Checks the products right away and then again every intervalMinutes
     * for as long as the running flag is true. Every license with a term type
     * above 0 other than 7 is passed to:<br/>
     * <code>handler.handleExpiringLicenses(Product[] products)</code><br/>
     * Stops at once if there is no handler or no product id.
     */
    public void run() {
        if (null == handler || null == productIds || 0 == productIds.size()) {
            requestStop();
            return;
        }
        
        synchronized (lock) {
            while (running) {
                checkExpiringProducts();
                try {
                    // Waiting releases lock so requestStop can enter and notify; an interrupt is
                    // only printed and the loop goes on while running is true. 120 minutes waits
                    // 7,200,000 ms.
                    lock.wait(MILLIS_PER_MINUTE * intervalMinutes);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public void setHandler(IExpirationCallbackHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Sets the running flag back to <b>false</b> and wakes the waiting thread,
     * so that it exits once any <em>currently running</em> check has completed.
     */
    public void requestStop() {
        // Set before locking, so if run is mid-check and holds the lock, the loop sees false as
        // soon as that check ends.
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
    
    private void checkExpiringProducts() {
        List<Product> expiredProducts = new ArrayList<Product>();
        // Per id, add-ons are gathered before products, duplicates are kept and null arrays are
        // skipped. E.g. id 5 with add-on term types 0 and 3 and product type 7, then id 9 with
        // product type 2, gives [add-on 3, product 2].
        for (Integer prodId : productIds) { 
            Product[] addons = slipManager.getAddOnProductInfoSet(prodId, -1, false);
            if (null != addons) {
                for (Product addon : addons) {
                    if (addon.getTermTypeId() > 0 && addon.getTermTypeId() != 7) {
                        expiredProducts.add(addon);
                    }
                }
            }
            
            Product[] products = slipManager.getProductInfoSet(prodId, false);
            if (null != products) {
                for (Product p : products) {
                    if (p.getTermTypeId() > 0 && p.getTermTypeId() != 7) {
                        expiredProducts.add(p);
                    }
                }
            }
        }
        
        Product[] expl = expiredProducts.toArray(new Product[expiredProducts.size()]);
        if (expl.length > 0) {
            handler.handleExpiringLicenses(expl);
        }
    }
    
    
    private static final class Lock {}


    private void ensureValidInterval() {
        if (intervalMinutes <= 0) {
            intervalMinutes = DEFAULT_INTERVAL_MINUTES;
        }
    }
}
