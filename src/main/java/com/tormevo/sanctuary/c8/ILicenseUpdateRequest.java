package com.tormevo.sanctuary.c8;

import java.util.Properties;

/**
 * A request to the update service: its kind, the session and one profile per license.
 */
public interface ILicenseUpdateRequest {

    public void addProfile(ILicenseUpdateRequestProfile profile);

    public void removeProfile(ILicenseUpdateRequestProfile profile);

    /**
     * Gives the profiles added so far, including the one the factory was given.
     */
    public ILicenseUpdateRequestProfile[] getProfiles();

    public void setRegistrationKey(int registrationKey);

    public void setSecurityToken(String securityToken);

    /**
     * The request as the properties that are sent.
     */
    public Properties toProperties();

    /**
     * Creates this program's own request implementation.
     */
    class LicenseUpdateRequestFactory {

        /**
         * Each request starts with the one profile passed here; more are added through addProfile.
         */
        public static ILicenseUpdateRequest newRequest(String type, int sessionId, ILicenseUpdateRequestProfile profile) {
            return new com.tormevo.sanctuary.lm.mgr.UpdateRequest(type, sessionId, profile);
        }
    }
}
