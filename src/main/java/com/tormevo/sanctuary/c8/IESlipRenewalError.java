package com.tormevo.sanctuary.c8;

/**
 * Error reported for an eSlip license that failed to renew.
 */
public interface IESlipRenewalError {

    public int getLastErrorCode();

    public String getLastErrorMessage();

    /**
     * Names the failed license; update errors may use "global" instead.
     */
    public String getLicenseIdentifier();
}
