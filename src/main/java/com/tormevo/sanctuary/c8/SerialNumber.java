package com.tormevo.sanctuary.c8;

/**
 * A product serial number.
 */
public interface SerialNumber {

    /**
     * The manager's serial queries and removals take this text, not the SerialNumber object.
     */
    public String getSerial();
}
