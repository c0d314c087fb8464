/*
 * Stand-in for the FLEXlm client library and its license server: what a HeartbeatListener is told.
 */
package com.macrovision.flexlm;

import java.util.EventObject;

/**
 * A reconnect made for a Heartbeat.
 */
public class HeartbeatEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public HeartbeatEvent(Heartbeat source) {
        super(source);
    }
}
