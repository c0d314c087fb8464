package com.tormevo.sanctuary.c8;

/**
 * What an update request says of one license. Its toString is its text form.
 */
public interface ILicenseUpdateRequestProfile {

    public String getSuiteIdentifier();

    public void setUpdateId(int updateId);

    public void setCurrentUpdateLevel(String updateLevel);

    /**
     * Creates this program's own profile implementation.
     */
    class LicenseUpdateRequestProfileFactory {

        /**
         * Builds the profile for one license. The update id can only be set afterwards, and the
         * update level can also be changed through setCurrentUpdateLevel.
         */
        public static ILicenseUpdateRequestProfile newProfile(String licenseIdentifier, String contactId,
                long maintenanceExpiration, int termTypeId, long dateCreated, String updateLevel, int requestType) {
            return new com.tormevo.sanctuary.lm.mgr.UpdateRequestProfile(licenseIdentifier, contactId,
                    maintenanceExpiration, termTypeId, dateCreated, updateLevel, requestType);
        }
    }
}
