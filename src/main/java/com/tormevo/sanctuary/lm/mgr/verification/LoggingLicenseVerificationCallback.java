/*
 * Implements the verification callback by logging errors at error level and warnings at warning
 * level through LicenseLog, one entry per argument.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;

public class LoggingLicenseVerificationCallback implements ILicenseVerificationCallback 
{      
    public void onVerificationError(final String errorMessage, 
                                    final int errorCode, 
                                    final boolean shutdown)
    {
        // An error therefore produces three separate log entries; the shutdown flag is only
        // recorded, and nothing here stops the application.
        com.tormevo.sanctuary.lm.log.LicenseLog.error(String.format("%s errorMessage = %s\n", "[LicenseVerificationCallback.onVerificationError]", errorMessage));
        com.tormevo.sanctuary.lm.log.LicenseLog.error(String.format("%s errorCode = %d\n", "[LicenseVerificationCallback.onVerificationError]", errorCode));
        com.tormevo.sanctuary.lm.log.LicenseLog.error(String.format("%s shutdown = %b\n", "[LicenseVerificationCallback.onVerificationError]", shutdown));
    }

    public void onVerificationWarning(final String warningMessage, 
                                      final int warningCode)
    {
        // Two entries per warning, message then code.
        com.tormevo.sanctuary.lm.log.LicenseLog.warning(String.format("%s warningMessage = %s\n", "[LicenseVerificationCallback.onVerificationWarning]", warningMessage));
        com.tormevo.sanctuary.lm.log.LicenseLog.warning(String.format("%s warningCode = %d\n", "[LicenseVerificationCallback.onVerificationWarning]", warningCode));        
    }

}
