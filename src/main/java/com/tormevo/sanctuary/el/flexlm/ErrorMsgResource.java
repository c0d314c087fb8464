package com.tormevo.sanctuary.el.flexlm;

import com.tormevo.sanctuary.el.resources.ErrorMessages;

/**
 * Texts of the FLEXlm major error codes, keyed by the negated code.
 */
public class ErrorMsgResource extends ErrorMessages
{
    /**
     * Keys are the negated major codes as strings, e.g. major -15 is looked up as "15". For codes
     * without an entry, FlexlmLicense falls back to the LicenseErrors text.
     */
    private static final Object[][] CONTENTS = {
        { "1", "Cannot find the license file." },
        { "5", "No such feature exists in the license file." },
        { "8", "The license key or signature in the license file is not valid." },
        { "15", "Cannot connect to the license server." },
    };

    @Override
    protected Object[][] getContents()
    {
        return CONTENTS;
    }
}
