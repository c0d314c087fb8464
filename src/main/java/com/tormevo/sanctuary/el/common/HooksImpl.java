package com.tormevo.sanctuary.el.common;

import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.el.flexlm.FlexlmLicense;
import com.tormevo.sanctuary.lm.mgr.Hooks;
import com.tormevo.sanctuary.lm.mgr.OrderedProductInfo;
import com.tormevo.sanctuary.lm.mgr.SlipManager;

import java.io.File;

/**
 * Hooks implementation that marks the product info as a transient flexlm license
 * when a flexlm license file exists in the default directory of the {@link com.tormevo.sanctuary.lm.mgr.SlipManager}.
 */
public class HooksImpl implements Hooks
{
    /**
     * @param slipManager slip manager to use for default path
     * @param productInfo product info
     */
    public void overrideProductInfo( SlipManager slipManager, OrderedProductInfo productInfo )
    {
        // Delegates to the File overload using the slip manager's default directory, so
        // slipManager must not be null.
        overrideProductInfo( slipManager.getDefaultDir(), productInfo );
    }

    /**
     * @param defaultDir directory searched for the flexlm license file
     * @param productInfo product info to update
     */
    public void overrideProductInfo( File defaultDir, OrderedProductInfo productInfo )
    {
        // A null productInfo is ignored, so the call does nothing instead of failing.
        if ( productInfo != null )
        {
            // check for license file in the default directory
            File licenseFile = new File( defaultDir, FlexlmLicense.LICENSE_FILE_NAME );
            // Only an existing license file triggers the override. Otherwise productInfo is left
            // exactly as it was.
            if ( licenseFile.exists() )
            {
                productInfo.setCustomAttribute( "styp",
                                                Integer.toString( SanctLicenseManager.LSERVER_FLEXLM ) );
                // The absolute path is stored under the key that FlexlmLicense.checkout reads
                // first, so checkout uses this file instead of port@host.
                productInfo.setCustomAttribute( FlexlmLicense.FLEX_FILEPATH_KEY, licenseFile.getAbsolutePath() );
                // Marks the product info as transient only after both custom attributes have been
                // set.
                productInfo.setTransient( true );
            }
        }
    }
}
