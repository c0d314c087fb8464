package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdateLicense;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.util.Transformer;

/**
 * A license returned by the update service: the slip text, of which the first numBitsToSkip
 * characters are not part of the slip. The text form is the count and the text joined by ":_:".
 */
public class UpdateLicense implements ILicenseUpdateLicense {

    private String serialLicenseOverride;
    private int numBitsToSkip;

    public UpdateLicense(String serialLicenseOverride, int numBitsToSkip) {
        this.serialLicenseOverride = serialLicenseOverride;
        this.numBitsToSkip = numBitsToSkip;
    }

    public UpdateLicense(String text) throws SanctException {
        final String[] parts = UpdateRequestProfile.split(text, 2);
        numBitsToSkip = Transformer.parseInt(parts[0], 0);
        serialLicenseOverride = parts[1];
    }

    @Override
    public String getLicenseBits() {
        if (serialLicenseOverride == null) return null;
        return serialLicenseOverride.substring(Math.min(Math.max(numBitsToSkip, 0), serialLicenseOverride.length()));
    }

    @Override
    public String toString() {
        return UpdateRequestProfile.join(new Object[] { numBitsToSkip, serialLicenseOverride });
    }
}
