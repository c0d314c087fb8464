package com.tormevo.sanctuary.srs.v8.client;

/**
 * Texts of the error codes the license update and renewal services report.
 */
public class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * @return the text of the code, or null for a code without one
     */
    public static String getMessage(int code) {
        // Only the codes listed have a text. Any other code gives null, so callers must supply
        // their own fallback.
        switch (code) {
            case 1: return "The license request could not be processed.";
            case 4: return "The license service could not be reached.";
            case 5: return "The answer of the license service could not be read.";
            case 22: return "No updateable license was found for this identifier.";
            case 25: return "The license has no contact to send the update to.";
            default: return null;
        }
    }
}
