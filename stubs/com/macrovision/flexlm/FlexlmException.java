/*
 * Stand-in for the FLEXlm client library and its license server: the error a refused call reports.
 */
package com.macrovision.flexlm;

/**
 * A refusal of the license library or server, with its major code (negative, the reason) and its
 * minor code (where in the library the refusal arose).
 */
public class FlexlmException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int major;
    private final int minor;

    public FlexlmException(String message, int major, int minor) {
        super(message);
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
