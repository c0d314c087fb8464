package com.tormevo.sanctuary.util;

import java.util.Base64;

/**
 * Decodes file content carried as Base64 text in service responses (see LicenseFileData).
 */
public class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decode(String text) {
        // The basic decoder. Line breaks or other whitespace in the text make it throw.
        return Base64.getDecoder().decode(text);
    }
}
