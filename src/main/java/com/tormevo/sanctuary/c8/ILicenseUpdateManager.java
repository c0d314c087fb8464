package com.tormevo.sanctuary.c8;

/**
 * Checks for license updates and applies them, online through the update service or locally
 * through license verification.
 */
public interface ILicenseUpdateManager {

    public static final String ERROR_NO_LICENSE_MANAGER = "No license manager or no updateable license was given.";

    /**
     * The methods ending in 0 form their own pair beside checkForUpdates and update. Each update
     * call takes the response from an earlier check.
     */
    public ILicenseUpdateResponse checkForUpdates0(SanctLicenseManager slm, String[] licenseIdentifiers);

    public ILicenseUpdateResponse update0(ILicenseUpdateResponse response, SanctLicenseManager slm);

    public ILicenseUpdateResponse checkForUpdates(SanctLicenseManager slm, String[] licenseIdentifiers);

    public ILicenseUpdateResponse update(ILicenseUpdateResponse response, SanctLicenseManager slm);

    /**
     * Overloads that pick the license either by package or by serial number.
     */
    public void refreshLM(SanctLicenseManager slm, LicensePackage license) throws SanctException;

    public void refreshLM(SanctLicenseManager slm, String serialNumber) throws SanctException;
}
