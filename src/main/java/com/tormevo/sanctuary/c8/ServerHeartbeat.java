package com.tormevo.sanctuary.c8;

/**
 * What a license server sent with its last heartbeat; passed on with each license event.
 */
public interface ServerHeartbeat {
}
