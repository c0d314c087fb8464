package com.tormevo.sanctuary.util;

import java.io.File;

/**
 * Creates the mutexes that keep processes from writing the same files at once.
 */
public class FileMutexFactory {

    private FileMutexFactory() {
    }

    /**
     * Each call gives a new instance. Two instances for one file in a process exclude each other
     * through HELD.
     */
    public static FileMutex createMutex(File file) {
        return new FileMutex(file);
    }
}
