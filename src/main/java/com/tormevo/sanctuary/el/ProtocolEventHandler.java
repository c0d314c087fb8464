package com.tormevo.sanctuary.el;

import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.ServerHeartbeat;

/**
 * Receives each protocol call of a networked license client. The method ids are 0 checkout,
 * 2 checkin, 10 heartbeat and 16 borrow; other ids are passed on as they come.
 */
public interface ProtocolEventHandler
{
    /**
     * @return the status the handler gave the call
     */
    public int handleProtocolEvent(int protocolMethod, NetworkedLicense license, ServerHeartbeat heartbeat);
}
