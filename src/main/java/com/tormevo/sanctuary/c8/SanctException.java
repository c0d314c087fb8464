package com.tormevo.sanctuary.c8;

/**
 * Error raised by the license code. It carries a numeric code and, where one is known, a message.
 */
public class SanctException extends Exception {

    /**
     * The message-only constructor leaves this at 0, so getCode cannot tell that case from an
     * explicit code 0.
     */
    private int code;

    public SanctException(int code) {
        this(code, "Sanctuary error " + code);
    }

    public SanctException(String message) {
        super(message);
    }

    public SanctException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
