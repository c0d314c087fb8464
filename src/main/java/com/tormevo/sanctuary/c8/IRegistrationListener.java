/*
 * Callback that receives the manager and an integer return code when a registration finishes.
 */
package com.tormevo.sanctuary.c8;

public interface IRegistrationListener {

    public void notifyCompletion(SanctLicenseManager manager, int returnCode);

}
