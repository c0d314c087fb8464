package com.tormevo.sanctuary.util;

import java.io.File;

/**
 * Settings shared by the processes that renew licenses, and the mutex that keeps them from writing
 * the same files at once.
 */
public class RenewalPreferences {

    private RenewalPreferences() {
    }

    public static RenewalMonitor createMutex(File file) {
        return new RenewalMonitor(file);
    }
}
