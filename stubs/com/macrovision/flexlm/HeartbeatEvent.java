/*
 * Stand-in for the FLEXlm client library and its license server: what a HeartbeatListener is told.
 */
package com.macrovision.flexlm;

import java.util.EventObject;

/**
 * A reconnect of a Heartbeat, with the code it ended with (0 for none yet).
 */
public class HeartbeatEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int code;

    public HeartbeatEvent(Heartbeat source, int code) {
        super(source);
        this.code = code;
    }

    public Heartbeat getHeartbeat() {
        return (Heartbeat) getSource();
    }

    public int getCode() {
        return code;
    }
}
