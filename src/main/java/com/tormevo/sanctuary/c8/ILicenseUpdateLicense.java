package com.tormevo.sanctuary.c8;

/**
 * A license returned by the update service. Its toString is its text form.
 */
public interface ILicenseUpdateLicense {

    /**
     * The slip in its text form, or null.
     */
    public String getLicenseBits();
}
