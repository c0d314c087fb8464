/*
 * Carries one verification result: a numeric code with its description, an optional slip file and
 * a serial number, all set through plain setters after construction.
 */
package com.tormevo.sanctuary.srs.v8.server.services.licenseverification;

import com.tormevo.sanctuary.srs.v8.server.services.data.LicenseFileData;

public class LicenseVerificationResponse {

    /**
     * These defaults mean a new instance reports code 0 and "Success" until changed, so marking a
     * failure needs both the code and the description set, or the other still reads as success.
     */
    private int errorCode = 0;
    private String errorDesc = "Success";
    private LicenseFileData slip;
    private String serialNumber;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        this.errorCode = code;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String desc) {
        this.errorDesc = desc;
    }

    public LicenseFileData getSlip() {
        return slip;
    }

    public void setSlip(LicenseFileData slip) {
        this.slip = slip;
    }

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
}
