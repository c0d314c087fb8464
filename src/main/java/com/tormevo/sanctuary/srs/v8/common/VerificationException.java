package com.tormevo.sanctuary.srs.v8.common;

/**
 * The signature of a license package could not be verified.
 */
public class VerificationException extends Exception {

    /**
     * A checked exception, so every caller of SignatureVerifier.verify has to handle the refusal.
     */
    public VerificationException(String message) {
        super(message);
    }
}
