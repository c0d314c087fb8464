package com.tormevo.sanctuary.c8;

/**
 * Hears of licenses that failed to renew.
 */
public interface ILicenseRenewalListener {

    /**
     * The error carries the code, the message and the license identifier.
     */
    public void renewalFailed(IESlipRenewalError error);
}
