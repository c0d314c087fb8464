package com.tormevo.sanctuary.c8;

/**
 * The user's preferences for license updates.
 */
public interface ILicenseUpdatePreferences {

    /**
     * Time of the last update, in milliseconds since the Epoch; 0 if there was none.
     */
    public long getLastUpdate();

    /**
     * Milliseconds between update checks.
     */
    public long getUpdateLicenseCheckInterval();
}
