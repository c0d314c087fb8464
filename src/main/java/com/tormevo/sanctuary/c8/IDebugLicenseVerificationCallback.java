package com.tormevo.sanctuary.c8;

import java.util.List;

/**
 * Callback for diagnostic events from license verification threads. Each method is a notification
 * only and returns nothing to the thread.
 */
public interface IDebugLicenseVerificationCallback {

    /**
     * Used by the calling program, passes a debug message from a verify licenses thread.
     *
     * @param message a diagnostic message
     */
    void debugMessage(String message);

    /**
     * Used by the calling program, notifies that a verify licenses thread culminated with an Exception.
     *
     * @param message   a diagnostic message
     * @param exception an Exception
     */
    void exceptionOccurred(String message, Exception exception);

    /**
     * Used by the calling program, notifies that there's no license found for any of the passed productlines.
     *
     * @param list the productlines to get the licenses for
     */
    void noLicensesFor(List<Integer> list);

    /**
     * Used by the calling program, notifies that an update will be performed on a license. No parameter to tell which
     * license though.
     *
     * @param updateMessage the update message
     * @param promptToRestart the restart flag
     */
    void onLicenseUpdate(String updateMessage, boolean promptToRestart);

    /**
     * Used by the calling program, notifies that a verify licenses thread was started.
     *
     * @param message a diagnostic message
     */
    void beginVerificationThread(String message);

    /**
     * Used by the calling program, notifies that a verify licenses thread was ended.
     *
     * @param message a diagnostic message
     */
    void endVerificationThread(String message);

    /**
     * Dynamically instantiates the callback implementation by reflection.
     */
    class DebugLicenseVerificationCallbackFactory {

        /**
         * Both callback factories load this same class by name, so that one class must implement
         * this interface and ILicenseVerificationCallback.
         */
        private static final String CALLBACK_CLASS_NAME = "com.tormevo.sanctuary.lm.mgr.verification.SanctLicenseVerificationCallback";

        /**
         * Instantiates the callback object
         *
         * @return the newly instantiated callback object
         *
         * @throws SanctException if the callback class cannot be instantiated
         */
        public static IDebugLicenseVerificationCallback newDebugLicenseVerificationCallback() throws SanctException {
            // Every call builds a fresh instance. Nothing is cached, so callers get a new callback
            // object each time.
            return instantiateCallback();
        }

        /**
         * The target class must be on the classpath and have a public no-argument constructor.
         * Otherwise getConstructor fails.
         */
        private static IDebugLicenseVerificationCallback instantiateCallback() throws SanctException {
            try {
                // asSubclass throws ClassCastException if the loaded class does not implement this
                // interface. The catch below turns that into the same error code as a missing
                // class.
                return Class.forName(CALLBACK_CLASS_NAME).asSubclass(IDebugLicenseVerificationCallback.class).getConstructor()
                        .newInstance();
            } catch (Throwable e) {
                // Any Throwable becomes error code 5001, and the original cause is not attached. A
                // missing class, a wrong type and a failing constructor all look the same to the
                // caller.
                throw new SanctException(5001);
            }
        }
    }
}
