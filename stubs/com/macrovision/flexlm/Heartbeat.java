/*
 * Stand-in for the FLEXlm client library and its license server: keeps a checked-out license
 * alive on the server.
 */
package com.macrovision.flexlm;

/**
 * The heartbeat of one License. A License never holds a checkout, so there is no server session
 * to keep alive and every heartbeat is a failed reconnect.
 */
public class Heartbeat {

    private final License license;
    private final ConnectionDataAdapter connectionData;

    Heartbeat(License license, ConnectionDataAdapter connectionData) {
        this.license = license;
        this.connectionData = connectionData;
    }

    /**
     * @param seconds seconds between heartbeats the library would send; none are sent here, only
     *            those sent by hand through {@link #sendHeartbeat()}
     */
    public void setHeartbeatInterval(int seconds) {
    }

    /**
     * @return the major code of the failed reconnect: the last refusal of the License, or -15 (no
     *         server connection) when it was never refused
     */
    public int sendHeartbeat() {
        final int code = license.getLastMajor() != 0 ? license.getLastMajor() : License.CANNOT_CONNECT;
        if (connectionData instanceof HeartbeatListener) {
            final HeartbeatListener listener = (HeartbeatListener) connectionData;
            listener.reconnectAttempted(new HeartbeatEvent(this));
            listener.reconnectFailed(new HeartbeatEvent(this));
        }
        return code;
    }
}
