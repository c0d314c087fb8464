package com.tormevo.sanctuary.el.flexlm;

import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseCallback;
import com.tormevo.sanctuary.lm.log.LicenseLog;

/**
 * Writes the checkouts the FLEXlm library refuses to the license log.
 */
class FlexlmCallback implements LicenseCallback
{
    public void checkoutRefused( String feature, FlexlmException fe )
    {
        // The log line ends with the major and minor codes, e.g. "(-15,3)", the same pair that
        // getErrorMessage appends.
        LicenseLog.warning( "FLEXlm refused " + feature + ": " + fe.getMessage() + " (" + fe.getMajor() + "," + fe.getMinor() + ")" );
    }
}
