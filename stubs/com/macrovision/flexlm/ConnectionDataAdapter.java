/*
 * Stand-in for the FLEXlm client library and its license server: what a License tells the server
 * of the client.
 */
package com.macrovision.flexlm;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Client data sent with a checkout. Each method has a default that subclasses may replace.
 */
public abstract class ConnectionDataAdapter {

    public String getUsername() {
        return System.getProperty("user.name");
    }

    /**
     * @return the local host name, or null when it cannot be found
     */
    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String getDisplay() {
        return null;
    }

    /**
     * @return seconds to wait for the license server; 0 or less for the library's own limit
     */
    public int getServerTimeout() {
        return 0;
    }

    /**
     * Receives the Heartbeat of the License this data was given to, when the License is made.
     */
    public void initHeartbeat(Heartbeat heartbeat) throws FlexlmException {
    }
}
