/*
 * Stand-in for the FLEXlm client library and its license server: what a License tells the server
 * of the client.
 */
package com.macrovision.flexlm;

/**
 * Client data given to a License. No server is connected to, so only the heartbeat is handed on.
 */
public abstract class ConnectionDataAdapter {

    /**
     * Receives the Heartbeat of the License this data was given to, when the License is made.
     */
    public void initHeartbeat(Heartbeat heartbeat) throws FlexlmException {
    }
}
