package com.tormevo.sanctuary.srs.v8.server.services.data;

/**
 * Plain bean carried in the verifyLicense call; the no-argument constructor and matching
 * getter/setter pairs let the web service layer build and fill it by name.
 */
public class ClientLicenseInfo {

    //license info field
    private String          serialNumber;
    private boolean         primary;
    private int             ednId;
    private String          randomKey;
    /**
     * Held as a long with no conversion here, so the unit and epoch of the value are whatever the
     * caller supplies.
     */
    private long            subExpDate;
    private boolean         forceUpgrade;

    /**
     * Leaves every field at its Java default: null strings, false flags and zero numbers.
     */
    public ClientLicenseInfo() {
    }

    /**
     * @param serialNumber
     * @param primary
     * @param ednId
     * @param randomKey
     * @param subExpDate
     * @param forceUpgrade
     */
    public ClientLicenseInfo(String serialNumber, boolean primary, int ednId, String randomKey, long subExpDate, boolean forceUpgrade) {
        // Stores each argument as given; nothing is validated, so null strings pass through
        // unchanged.
        super();
        this.serialNumber = serialNumber;
        this.primary = primary;
        this.ednId = ednId;
        this.randomKey = randomKey;
        this.subExpDate = subExpDate;
        this.forceUpgrade = forceUpgrade;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber
     *            the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the primary
     */
    public boolean isPrimary() {
        return primary;
    }

    /**
     * @param primary
     *            the primary to set
     */
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * @return the ednId
     */
    public int getEdnId() {
        return ednId;
    }

    /**
     * @param ednId the ednId to set
     */
    public void setEdnId(int ednId) {
        this.ednId = ednId;
    }

    /**
     * @return the randomKey
     */
    public String getRandomKey() {
        return randomKey;
    }

    /**
     * @param randomKey the randomKey to set
     */
    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

    /**
     * @return the subExpDate
     */
    public long getSubExpDate() {
        return subExpDate;
    }

    /**
     * @param subExpDate the subExpDate to set
     */
    public void setSubExpDate(long subExpDate) {
        this.subExpDate = subExpDate;
    }

    /**
     * @return the forceUpgrade
     */
    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    /**
     * @param forceUpgrade the forceUpgrade to set
     */
    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

}
