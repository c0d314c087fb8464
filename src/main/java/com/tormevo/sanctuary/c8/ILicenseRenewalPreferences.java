package com.tormevo.sanctuary.c8;

/**
 * The user's preferences for silent license renewal.
 */
public interface ILicenseRenewalPreferences {

    /**
     * Days before expiry at which a license renews; 0 or less leaves it to the license.
     */
    public int getRenewalDays();
}
