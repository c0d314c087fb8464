package com.tormevo.sanctuary.srs.v8.server.services.licenseverification;

/**
 * One result entry returned by verifySerial; fields not set keep their Java defaults, so false,
 * zero and null can mean either a real value or never set.
 */
public class SerialVerificationInfo {

    //publicaly available fields
    private String   serialNumber;
    private String   licenseTitle;
    private boolean  active;
    private boolean  expiring;
    /**
     * Stored as a long with no conversion; the unit and epoch come from whoever sets it.
     */
    private long     expirationDate;
    /**
     * Kept as its own field and never computed from expirationDate here, so the two values can
     * disagree if the setters are called inconsistently.
     */
    private long     daysToExpiration;
    private int      maxRegistrations;
    private int      maxUsers;
    private boolean  trial;
    private boolean  commercialUse;
    /**
     * The array reference is stored and returned directly, so changes made through it after
     * setting are visible to every holder.
     */
    private String[] serialActivates;
    /**
     * Defaults to zero with errorMessage null; unlike LicenseVerificationResponse there is no
     * preset success text.
     */
    private int      errorCode;
    private String   errorMessage;

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the licenseTitle
     */
    public String getLicenseTitle() {
        return licenseTitle;
    }

    /**
     * @param licenseTitle the licenseTitle to set
     */
    public void setLicenseTitle(String licenseTitle) {
        this.licenseTitle = licenseTitle;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return the expiring
     */
    public boolean isExpiring() {
        return expiring;
    }

    /**
     * @param expiring the expiring to set
     */
    public void setExpiring(boolean expiring) {
        this.expiring = expiring;
    }

    /**
     * @return the expirationDate
     */
    public long getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate the expirationDate to set
     */
    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * @return the daysToExpiration
     */
    public long getDaysToExpiration() {
        return daysToExpiration;
    }

    /**
     * @param daysToExpiration the daysToExpiration to set
     */
    public void setDaysToExpiration(long daysToExpiration) {
        this.daysToExpiration = daysToExpiration;
    }

    /**
     * @return the maxRegistrations
     */
    public int getMaxRegistrations() {
        return maxRegistrations;
    }

    /**
     * @param maxRegistrations the maxRegistrations to set
     */
    public void setMaxRegistrations(int maxRegistrations) {
        this.maxRegistrations = maxRegistrations;
    }

    /**
     * @return the maxUsers
     */
    public int getMaxUsers() {
        return maxUsers;
    }

    /**
     * @param maxUsers the maxUsers to set
     */
    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    /**
     * @return the trial
     */
    public boolean isTrial() {
        return trial;
    }

    /**
     * @param trial the trial to set
     */
    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    /**
     * @return the commercialUse
     */
    public boolean isCommercialUse() {
        return commercialUse;
    }

    /**
     * @param commercialUse the commercialUse to set
     */
    public void setCommercialUse(boolean commercialUse) {
        this.commercialUse = commercialUse;
    }

    /**
     * @return the serialActivates
     */
    public String[] getSerialActivates() {
        // Returns the same array that was passed in, not a copy.
        return serialActivates;
    }

    /**
     * @param serialActivates the serialActivates to set
     */
    public void setSerialActivates(String[] serialActivates) {
        this.serialActivates = serialActivates;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
