package com.tormevo.sanctuary.util;

/**
 * Lenient conversions of stored text values: what does not parse gives the default.
 */
public class Transformer {

    private Transformer() {
    }

    /**
     * @return the value, or 0 when it is null or not a number
     */
    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static int parseInt(String value, int defaultValue) {
        if (value == null) return defaultValue;
        try {
            // The value is trimmed first, so " 42 " gives 42. A number outside the int range also
            // gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the value, or 0 when it is null or not a number
     */
    public static long parseLong(String value) {
        return parseLong(value, 0L);
    }

    public static long parseLong(String value, long defaultValue) {
        if (value == null) return defaultValue;
        try {
            // Trimmed as in parseInt. A number outside the long range gives the default.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return true for "true" in any case, false for anything else including null
     */
    public static boolean parseBool(String value) {
        return value != null && Boolean.parseBoolean(value.trim());
    }
}
