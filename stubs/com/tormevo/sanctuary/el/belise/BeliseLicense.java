/*
 * Stand-in for the ELC ("Belise") license client and its license server: a server that grants
 * nothing, so every checkout, heartbeat and borrow is refused, and each call is reported to the
 * ProtocolEventHandler given.
 */
package com.tormevo.sanctuary.el.belise;

import com.tormevo.sanctuary.c8.INetworkedLicenseChangeListener;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.el.LicenseErrors;
import com.tormevo.sanctuary.el.ProtocolEventHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NetworkedLicense that never connects: checkout, heartbeat and borrow report their call and are
 * refused with ERROR_UNKNOWN_HOST when the host set does not resolve, otherwise with
 * ERROR_NO_SERVER_CONNECTION. getErrorCode and getErrorMessage give the last refusal (OK before
 * the first).
 */
public class BeliseLicense implements NetworkedLicense {

    /** Protocol method ids reported to the ProtocolEventHandler. */
    public static final int METHOD_CHECKOUT = 0;
    public static final int METHOD_CHECKIN = 2;
    public static final int METHOD_HEARTBEAT = 10;
    public static final int METHOD_BORROW = 16;

    private final ProtocolEventHandler handler;
    private final boolean autoFreeManual;
    private final List<INetworkedLicenseChangeListener> listeners = new CopyOnWriteArrayList<INetworkedLicenseChangeListener>();

    private Product productInfo;
    private long licenseId;
    private String host;
    private String coUserName;
    private String coHostName;
    private boolean reAcquireable;
    private int borrowingType = BORROW_NONE;
    private long borrowingLimit;
    private int errorCode = OK;

    /**
     * @param product the product whose license is asked for
     * @param handler told of each protocol call; may be null
     * @param autoFreeManual when true, a refused manual borrow is checked in at once
     */
    public BeliseLicense(Product product, ProtocolEventHandler handler, boolean autoFreeManual) {
        this.productInfo = product;
        this.handler = handler;
        this.autoFreeManual = autoFreeManual;
    }

    /* listeners */

    public boolean addListener(INetworkedLicenseChangeListener listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public void removeListener(INetworkedLicenseChangeListener listener) {
        listeners.remove(listener);
    }

    public void fireEvent(int mainStatus, int detailStatus) {
        for (INetworkedLicenseChangeListener listener : listeners) {
            listener.licenseChanged(this, mainStatus, detailStatus);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    /* license header, product and server */

    public void setLicenseId(long licenseId) {
        this.licenseId = licenseId;
    }

    public long getLicenseId() {
        return licenseId;
    }

    /**
     * The imprint, the port and the backup server play no part: no server is connected to.
     */
    public void setImprintId(long imprintId) {
    }

    public synchronized void setProductInfo(Product productInfo) {
        this.productInfo = productInfo;
    }

    public synchronized Product getProductInfo() {
        return productInfo;
    }

    /**
     * Swaps the product; nothing is asked of the server.
     */
    public int refresh(Product info) {
        setProductInfo(info);
        return OK;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
    }

    public void setBackup(String host, int port) {
    }

    public synchronized void setCoUserName(String name) {
        coUserName = name;
    }

    public synchronized void setCoHostName(String name) {
        coHostName = name;
    }

    public synchronized String getCoUserName() {
        return coUserName;
    }

    public synchronized String getCoHostName() {
        return coHostName;
    }

    /* license actions */

    public synchronized int checkout() {
        report(METHOD_CHECKOUT);
        return refuse();
    }

    /**
     * Asks to borrow the license for duration; the borrow is recorded as manual before it is
     * reported and refused.
     */
    public synchronized int borrow(long duration, String name) {
        borrowingType = BORROW_MANUAL;
        borrowingLimit = duration;
        report(METHOD_BORROW);
        final int code = refuse();
        if (autoFreeManual) {
            checkin();
        }
        return code;
    }

    public int borrow(long duration) {
        return borrow(duration, null);
    }

    public synchronized int heartbeat() {
        report(METHOD_HEARTBEAT);
        return refuse();
    }

    public void setReAcquireable(boolean flag) {
        reAcquireable = flag;
    }

    public boolean isReAcquireable() {
        return reAcquireable;
    }

    /**
     * Reports the checkin and drops the borrow state; the last refusal is kept.
     */
    public synchronized int checkin() {
        report(METHOD_CHECKIN);
        borrowingType = BORROW_NONE;
        borrowingLimit = 0L;
        return OK;
    }

    /* borrowing */

    public synchronized int getBorrowingType() {
        return borrowingType;
    }

    public synchronized long getBorrowingLimit() {
        return borrowingLimit;
    }

    /**
     * @return 0: no borrow is ever granted
     */
    public long getBorrowingLeft() {
        return 0L;
    }

    /* errors */

    public synchronized int getErrorCode() {
        return errorCode;
    }

    public synchronized String getErrorMessage() {
        return LicenseErrors.getMessage(errorCode);
    }

    private void report(int method) {
        if (handler != null) {
            handler.handleProtocolEvent(method, this, null);
        }
    }

    /**
     * Records and returns the refusal: the server cannot be reached, since none is ever connected
     * to.
     */
    private int refuse() {
        errorCode = ERROR_NO_SERVER_CONNECTION;
        if (host != null && host.length() > 0) {
            try {
                InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                errorCode = ERROR_UNKNOWN_HOST;
            }
        }
        return errorCode;
    }
}
