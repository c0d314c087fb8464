/*
 * Turns a networked license error code into its text by using the code as an index into a fixed
 * table. Any code outside the table gets the text stored at NetworkedLicense.ERROR_UNKNOWN.
 */
package com.tormevo.sanctuary.el;

import com.tormevo.sanctuary.c8.NetworkedLicense;

/**
 * Texts of the NetworkedLicense error codes.
 */
public class LicenseErrors
{
    /**
     * Each text's position is its error code, so entries must not be reordered or inserted.
     * Inserting one would shift every later code onto the wrong text.
     */
    private static final String[] MESSAGES = {
        "Operation successfully completed.",
        "The specified license file is either not valid or unreadable.",
        "The license file exists but has no licenses in it.",
        "The requested license is not available.",
        "An attempt to connect to the license server failed.",
        "The license file has expired.",
        "The request is invalid.",
        "Either the client or the server received bogus data.",
        "A socket address came back out of range.",
        "Either the client or the server did not recognise the supplied user name.",
        "Internal error.",
        "The server's host name is unknown.",
        "Unknown error.",
        "Either the client or the server does not support this request.",
        "An unsupported protocol was specified or implied.",
        "Invalid borrow type.",
        "Bad imprint.",
        "The backup server's host name is unknown.",
        "An attempt to connect to the backup license server failed.",
        "The connection was closed.",
        "Borrowing from the backup server failed.",
        "The check-in grace period expired, or the FLEXlm library is not available.",
    };

    /**
     * Static lookup only, so no instances are made.
     */
    private LicenseErrors()
    {
    }

    /**
     * @return the text of the code; any code without one gets the text of ERROR_UNKNOWN
     */
    public static String getMessage(int code)
    {
        // The range check keeps bad codes off the array: with the 22 entries here, -1 and 22 both
        // skip this line.
        if (code >= 0 && code < MESSAGES.length) return MESSAGES[code];
        // NetworkedLicense.ERROR_UNKNOWN must itself be a valid index into MESSAGES, or this
        // fallback throws.
        return MESSAGES[NetworkedLicense.ERROR_UNKNOWN];
    }
}
