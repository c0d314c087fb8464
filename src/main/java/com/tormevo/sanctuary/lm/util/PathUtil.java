/*
 * String-based path helpers whose separators are fixed at class load from the os.name property. On
 * Windows these are "\\" for files, ":" for volumes and ";" for path lists; elsewhere they are
 * "/", no volume separator, and ":". The name-splitting methods all rest on lastIndexOfAny, which
 * finds the last position holding any character from a given set. The remaining methods are thin
 * wrappers around String.format, SimpleDateFormat, InetAddress and System.
 */
package com.tormevo.sanctuary.lm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for all paths manipulation
 * 
 */
public class PathUtil {

    private static String volumeSeparator;
    private static String fileSeparator;
    private static String pathSeparator;

    /**
     * A name starting with "Windows" is the only test; every separator and the case rule in
     * equalsPath follow from it.
     */
    private static final boolean windows = System.getProperty("os.name").startsWith("Windows");
    static {
        if (isWindows()) {
            volumeSeparator = ":";
            fileSeparator = "\\";
            pathSeparator = ";";
        } else {
            // An empty volume separator adds nothing to the character sets built by concatenation
            // below.
            volumeSeparator = "";
            fileSeparator = "/";
            pathSeparator = ":";
        }
    }

    public static boolean isWindows() {
        return windows;
    }

    public static String trimTrailingSeparator(String path) {
        return removeTrailingSeparator(path);
    }

    public static String removeTrailingSeparator(String path) {
        // Only one trailing file separator is removed; an empty path makes charAt(-1) throw
        // StringIndexOutOfBoundsException.
        if (isSeparatorAt(path, path.length() - 1)) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static String getParentDirectory(String path) {
        int lastSlash = lastIndexOfAny(fileSeparator + volumeSeparator, path);
        // On Windows "C:\dir\f" gives lastSlash 6; the character before it is 'r', so the result
        // is "C:\dir" without the separator. For "C:\f" the character before is ':', so the root
        // "C:\" keeps its separator. A path with no separator yields "".
        if ((lastSlash > 0) && (path.charAt(lastSlash) == fileSeparator.charAt(0)) && !containsCharAt(fileSeparator + volumeSeparator, path, lastSlash - 1)) {
            lastSlash--;
        }
        return path.substring(0, lastSlash + 1);
    }

    public static String getExtension(String path) {
        // A dot counts only after the last separator, so "a.b/c" has no extension; the result
        // keeps the dot, as in ".txt".
        int i = lastIndexOfAny("." + fileSeparator + volumeSeparator, path);
        if ((i >= 0) && (path.charAt(i) == '.')) {
            return path.substring(i);
        } else {
            return "";
        }
    }

    public static String getFileName(String path) {
        // With no separator, lastIndexOfAny returns -1, so the whole path is the file name and
        // getDirectoryPart returns "". getDirectoryPart keeps the trailing separator, unlike
        // getParentDirectory.
        return path.substring(lastIndexOfAny(fileSeparator + volumeSeparator, path) + 1);
    }

    public static String getDirectoryPart(String path) {
        return path.substring(0, lastIndexOfAny(fileSeparator + volumeSeparator, path) + 1);
    }

    public static String format(String str, Object... args) {
        return String.format(str, args);
    }

    public static String formatWithLong(String str, long value) {
        return formatLong(str, value);
    }

    public static String formatDate(long epoch) {
        // %tF applied to a long treats it as milliseconds since the epoch and gives year-month-day
        // in the default time zone.
        return formatLong("%tF", epoch);
    }

    /**
     * The epoch is in milliseconds and is formatted with the SimpleDateFormat pattern.
     */
    public static String formatDate(String pattern, long epoch) {
        // A new formatter is built on every call and uses the default time zone and locale.
        return new SimpleDateFormat(pattern).format(new Date(epoch));
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exception) {
            // Lookup failures yield an empty string rather than an exception.
            return "";
        }
    }

    public static String getLocalHostAddress(String s) {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException exception) {
            return "";
        }
    }

    public static boolean equalsIgnoreCasePath(String src1, String src2) {
        return src1.equalsIgnoreCase(src2);
    }

    public static boolean equalsPath(String src1, String src2) {
        // Paths are compared case-insensitively on Windows and exactly elsewhere; neither side is
        // normalised, so "a/b" and "a//b" differ.
        return isWindows() ? equalsIgnoreCasePath(src1, src2) : src1.equals(src2);
    }

    public static String addTrailingSeparator(String path) {
        return ensureTrailingSeparator(path);
    }

    public static String ensureTrailingSeparator(String path) {
        return !isSeparatorAt(path, path.length() - 1) ? (path + fileSeparator) : path;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private static boolean containsCharAt(String c, String path, int pos) {
        return c.indexOf(path.charAt(pos)) != -1;
    }

    private static boolean isSeparatorAt(String path, int pos) {
        return path.charAt(pos) == fileSeparator.charAt(0);
    }

    private static int lastIndexOfAny(String c, String path) {
        // A one-character set takes the plain lastIndexOf shortcut; longer sets are scanned
        // backwards, and -1 means no character matched.
        if (c.length() == 1) {
            return path.lastIndexOf(c.charAt(0));
        }
        for (int i = path.length() - 1; i >= 0; i--) {
            if (c.indexOf(path.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public static String formatLong(String format, long value) {
        return String.format(format, new Object[] { value });
    }
}
