package com.tormevo.sanctuary.c8;

/**
 * An update offered for one license. Its toString is its text form.
 */
public interface ILicenseUpdateSession {

    public String getLicenseIdentifier();

    /**
     * The update id, paired with getUpdateLevel for the same license.
     */
    public int getUpdateId();

    public String getUpdateLevel();
}
