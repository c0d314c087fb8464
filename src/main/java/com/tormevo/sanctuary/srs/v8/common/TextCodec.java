package com.tormevo.sanctuary.srs.v8.common;

import com.tormevo.sanctuary.lm.util.Data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text forms used in license files and service messages.
 * <ul>
 * <li>A slip travels as Base64 lines between two {@link Data#SLIP_DELIMITER} lines, so it can be
 * pasted into a mail or a text file with other text around it.</li>
 * <li>An encoded value is {@link #PREFIX} followed by the Base64 of its UTF-8 bytes.</li>
 * </ul>
 */
public class TextCodec {

    public static final String PREFIX = "{b64}";

    /**
     * Base64 chars per slip line. A body of 100 chars becomes lines of 64 and 36.
     */
    private static final int LINE_LENGTH = 64;

    private TextCodec() {
    }

    /**
     * @param raw the slip bytes, one char per byte; only the low byte of each char counts
     */
    public static String encodeSlip(String raw) {
        final byte[] bytes = new byte[raw.length()];
        // The cast keeps only the low byte, so a char above 255 is truncated rather than rejected.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) raw.charAt(i);
        final String body = Base64.getEncoder().encodeToString(bytes);
        final StringBuilder sb = new StringBuilder(Data.SLIP_DELIMITER).append('\n');
        for (int i = 0; i < body.length(); i += LINE_LENGTH) {
            sb.append(body, i, Math.min(body.length(), i + LINE_LENGTH)).append('\n');
        }
        return sb.append(Data.SLIP_DELIMITER).append('\n').toString();
    }

    /**
     * @return the slip bytes, one char per byte
     * @throws IllegalArgumentException when the text holds no slip
     */
    public static String decodeSlip(String text) {
        // LF, CRLF and a lone CR all end a line, so a slip whose line ends were changed in transit
        // still splits.
        final String[] lines = text.split("\r?\n|\r");
        int start = -1;
        final StringBuilder body = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i].trim();
            if (line.equals(Data.SLIP_DELIMITER)) {
                // The second delimiter ends the slip. Text before the first and after the second
                // is ignored, and only the first slip in the text is read.
                if (start >= 0) {
                    // ISO 8859-1 maps each byte to the char of the same value, which reverses the
                    // cast in encodeSlip. Bad Base64 throws IllegalArgumentException.
                    return new String(Base64.getDecoder().decode(body.toString()), StandardCharsets.ISO_8859_1);
                }
                start = i;
            } else if (start >= 0) {
                body.append(line);
            }
        }
        throw new IllegalArgumentException("no slip between " + Data.SLIP_DELIMITER + " lines");
    }

    public static String encode(String text) {
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the decoded text, or null when the text is not encoded
     */
    public static String decode(String text) {
        // Text without the prefix gives null rather than itself, so plain values can be told from
        // encoded ones.
        if (text == null || !text.startsWith(PREFIX)) return null;
        try {
            return new String(Base64.getDecoder().decode(text.substring(PREFIX.length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
