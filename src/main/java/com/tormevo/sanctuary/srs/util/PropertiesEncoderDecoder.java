package com.tormevo.sanctuary.srs.util;

import com.tormevo.sanctuary.c8.ILicenseUpdateRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Properties;

/**
 * The wire form of the update service messages: properties in their stored form, as Base64 text.
 */
public class PropertiesEncoderDecoder {

    private PropertiesEncoderDecoder() {
    }

    public static String encode(Properties properties) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Even with a null comment, store writes its timestamp comment line. load skips that
            // line.
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static String encode(ILicenseUpdateRequest request) {
        return encode(request.toProperties());
    }

    /**
     * @return the properties, or null when the text is not an encoded message
     */
    public static Properties decode(String text) {
        if (text == null) return null;
        try {
            final Properties properties = new Properties();
            // trim drops surrounding whitespace and a trailing newline. The basic decoder rejects
            // line breaks inside the text, so a wrapped message gives null.
            properties.load(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())));
            return properties;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }
}
