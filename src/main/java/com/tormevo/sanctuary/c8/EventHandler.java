package com.tormevo.sanctuary.c8;

/**
 * Receives the events of a networked license.
 */
public interface EventHandler {

    /**
     * @param id the event (protocol method) id
     * @param code the status the license code gave the event
     * @return the handler's status
     */
    public int handleEvent(int id, NetworkedLicense license, ServerHeartbeat heartbeat, int code);
}
