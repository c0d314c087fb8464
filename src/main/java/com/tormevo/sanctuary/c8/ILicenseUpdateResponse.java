package com.tormevo.sanctuary.c8;

/**
 * The answer of the update service: sessions, licenses and errors.
 */
public interface ILicenseUpdateResponse {

    public ILicenseUpdateLicense[] getLicenses();

    public void addSession(ILicenseUpdateSession session);

    public ILicenseUpdateSession[] getSessions();

    /**
     * Sessions and errors are both looked up by license identifier; update errors may be filed
     * under "global".
     */
    public ILicenseUpdateSession getSession(String licenseIdentifier);

    public void addError(ILicenseUpdateError error);

    public ILicenseUpdateError getError(String licenseIdentifier);

    public ILicenseUpdateRequest getLinkedRequest();

    /**
     * Ties the response to the request it answers; getLinkedRequest gives that request back.
     */
    public void linkRequest(ILicenseUpdateRequest request);

    public String getSecurityToken();

    /**
     * Creates this program's own response implementation.
     */
    class LicenseUpdateResponseFactory {

        public static ILicenseUpdateResponse newLicenseUpdateResponse() throws SanctException {
            return new com.tormevo.sanctuary.lm.mgr.SanctLicenseUpdateResponse();
        }

        /**
         * Reads a response from its encoded text; text that does not decode gives a SanctException.
         */
        public static ILicenseUpdateResponse newLicenseUpdateResponse(String text) throws SanctException {
            // Only runtime failures become code 5, and the original cause is not kept. A checked
            // SanctException passes through unchanged.
            try {
                return new com.tormevo.sanctuary.lm.mgr.SanctLicenseUpdateResponse(text);
            } catch (RuntimeException e) {
                throw new SanctException(5, "The update response could not be read.");
            }
        }
    }
}
