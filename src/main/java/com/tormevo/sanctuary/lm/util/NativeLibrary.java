package com.tormevo.sanctuary.lm.util;

/**
 * The native helper library of the Windows directory and registry lookups. It is loaded once; where
 * it is absent, as on Linux, isLoaded answers false.
 */
public class NativeLibrary {

    public static final String LIBRARY_NAME = "sanctuary";

    /**
     * Null until the first isLoaded call. The outcome, success or failure, is then kept, so
     * loading is tried only once.
     */
    private static Boolean loaded;

    private NativeLibrary() {
    }

    public static synchronized boolean isLoaded() {
        if (loaded == null) {
            try {
                System.loadLibrary(LIBRARY_NAME);
                loaded = Boolean.TRUE;
            } catch (UnsatisfiedLinkError | SecurityException e) {
                loaded = Boolean.FALSE;
            }
        }
        return loaded.booleanValue();
    }
}
