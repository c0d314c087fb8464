package com.tormevo.sanctuary.c8;

/**
 * Callback that collects verification problems into a problem list. Errors carry a fatal flag;
 * warnings never do.
 */
public interface ILicenseVerificationCallback {

    /**
     * Used by the calling program, adds an error to the problem list.
     *
     * @param message a diagnostic message
     * @param errorCode an error code
     * @param fatal is the error fatal?
     */
    void onVerificationError(String message, int errorCode, boolean fatal);

    /**
     * Used by the calling program, adds a warning to the problem list.
     *
     * @param message a diagnostic message
     * @param warningCode a warning code
     */
    void onVerificationWarning(String message, int warningCode);

    /**
     * Dynamically instantiates the callback implementation by reflection.
     */
    class LicenseVerificationCallbackFactory {

        /**
         * This is the same class name the debug callback factory uses. Renaming it here alone
         * would split the two callbacks across different classes.
         */
        private static final String CALLBACK_CLASS_NAME = "com.tormevo.sanctuary.lm.mgr.verification.SanctLicenseVerificationCallback";

        /**
         * Instantiates the callback object
         *
         * @return the newly instantiated callback object
         *
         * @throws SanctException if the callback class cannot be instantiated
         */
        public static ILicenseVerificationCallback newLicenseVerificationCallback() throws SanctException {
            // No instance is cached, so each call reflects and constructs anew.
            return instantiateCallback();
        }

        /**
         * This needs a public no-argument constructor on the named class, and the class must
         * implement ILicenseVerificationCallback.
         */
        private static ILicenseVerificationCallback instantiateCallback() throws SanctException {
            try {
                // A ClassCastException from asSubclass is caught below like any other failure.
                return Class.forName(CALLBACK_CLASS_NAME).asSubclass(ILicenseVerificationCallback.class).getConstructor().newInstance();
            } catch (Throwable e) {
                // Every failure, including Errors such as NoClassDefFoundError, is reported only
                // as code 5001, and the cause is discarded.
                throw new SanctException(5001);
            }
        }
    }
}
