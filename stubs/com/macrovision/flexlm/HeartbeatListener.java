/*
 * Stand-in for the FLEXlm client library and its license server: hears of reconnects made for a
 * heartbeat.
 */
package com.macrovision.flexlm;

/**
 * Implemented by connection data that wants to hear of the reconnects a Heartbeat makes.
 */
public interface HeartbeatListener {

    void reconnectAttempted(HeartbeatEvent he);

    void reconnectFailed(HeartbeatEvent he);

    void reconnectSucceeded(HeartbeatEvent he);
}
