/*
 * Exposes Windows folder lookups implemented in native code. Each public method returns null
 * instead of calling native code when NativeLibrary reported the library as not loaded; that state
 * is read once, when the class initializes.
 */
package com.tormevo.sanctuary.lm.util;

public class WinDirectoryUtil {

    private static final boolean nativeLoaded = NativeLibrary.isLoaded();

    private static native String FindCommonAppsDir();

    private static native String FindCookiesDir();

    private static native String FindCurrentUserAppsDir();

    private static native String GetFolderPath(int csidl); 

    private static native String GetHomeDir();

    public static String getCommonAppsDir() {
        return nativeLoaded ? FindCommonAppsDir() : null;
    }

    public static String getCookiesDir() {
        return nativeLoaded ? FindCookiesDir() : null;
    }

    public static String getCurrentUserAppsDir() {
        return nativeLoaded ? FindCurrentUserAppsDir() : null;
    }

    public static String getFolderPath(int csidl) {
        return nativeLoaded ? GetFolderPath(csidl) : null;
    }

    public static String getHomeDir() {
        return nativeLoaded ? GetHomeDir() : null;
    }
}
