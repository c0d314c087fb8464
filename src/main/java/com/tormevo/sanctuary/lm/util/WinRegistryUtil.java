/*
 * Wraps native routines that store and load byte data under a file path and name, and that hide a
 * file. If NativeLibrary reported no library at class initialization, saves and hides return false
 * and loads return null without touching native code.
 */
package com.tormevo.sanctuary.lm.util;

public class WinRegistryUtil {

    private static final boolean nativeLoaded = NativeLibrary.isLoaded();

    private static native boolean saveDataToReg(byte[] filepath, String filename, byte[] data);

    private static native byte[] loadDataFromReg(byte[] filepath, String filename);

    private static native boolean hideFile(String file);

    public static boolean saveData(byte[] filepath, String filename, byte[] data) {
        return nativeLoaded ? saveDataToReg(filepath, filename, data) : false;
    }

    public static byte[] loadData(byte[] filepath, String filename) {
        return nativeLoaded ? loadDataFromReg(filepath, filename) : null;
    }

    public static boolean hideRegistryFile(String file) {
        return nativeLoaded ? hideFile(file) : false;
    }
}
