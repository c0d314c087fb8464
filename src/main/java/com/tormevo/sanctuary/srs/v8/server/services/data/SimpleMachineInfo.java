package com.tormevo.sanctuary.srs.v8.server.services.data;

/**
 * Plain bean describing the calling machine; all three fields are free-form strings with no format
 * checks.
 */
public class SimpleMachineInfo {

    //machine info fields
    private String registrationCode;
    private String hostName;
    private String ipAddress;

    /**
     * Needed alongside the full constructor so the service layer can create an empty instance and
     * fill it through setters.
     */
    public SimpleMachineInfo() {
    }

    /**
     * @param registrationCode
     * @param hostName
     * @param ipAddress
     */
    public SimpleMachineInfo(String registrationCode, String hostName, String ipAddress) {
        // Arguments are stored as given, including null.
        super();
        this.registrationCode = registrationCode;
        this.hostName = hostName;
        this.ipAddress = ipAddress;
    }

    /**
     * @return the registrationCode
     */
    public String getRegistrationCode() {
        return registrationCode;
    }

    /**
     * @param registrationCode
     *            the registrationCode to set
     */
    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @param hostName
     *            the hostName to set
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * @return the ipAddress
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * @param ipAddress
     *            the ipAddress to set
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

}
