package com.tormevo.sanctuary.c8;

/**
 * Hears of state changes of a networked license.
 */
public interface INetworkedLicenseChangeListener {

    /**
     * Each change delivers both the main status and the detailed status.
     */
    public void licenseChanged(NetworkedLicense license, int mainStatus, int detailStatus);
}
