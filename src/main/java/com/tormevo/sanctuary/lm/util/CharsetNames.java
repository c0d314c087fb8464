/*
 * Maps a caller-supplied charset name to a name this JVM accepts, then to a preferred label from a
 * fixed alias table. canonicalCharsetName first calls resolveCharsetName. That call turns
 * "default" into the file.encoding property and swaps in the Charset's own name when
 * Charset.forName accepts the input. Only after that is the lower-cased result looked up in
 * ALIASES. The table is filled once in the static initializer and is only read afterwards.
 */
package com.tormevo.sanctuary.lm.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

public class CharsetNames {

    /**
     * Keys are all lower case because lookups lower-case the name first; values are returned
     * exactly as stored, in mixed case.
     */
    private static HashMap ALIASES = new HashMap(40);
    static {
        ALIASES.put("ascii7", "us-ascii");    // java-style to iana-style
        ALIASES.put("8859_1",    "iso-8859-1");
        ALIASES.put("8859_2",    "iso-8859-2");
        ALIASES.put("8859_3",    "iso-8859-3");
        ALIASES.put("8859_4",    "iso-8859-4");
        ALIASES.put("8859_5",    "iso-8859-5");
        ALIASES.put("8859_6",    "iso-8859-6");
        ALIASES.put("8859_7",    "iso-8859-7");
        ALIASES.put("8859_8",    "iso-8859-8");
        ALIASES.put("8859_9",    "iso-8859-9");
        ALIASES.put("iso8859_1", "iso-8859-1");
        ALIASES.put("iso8859_2", "iso-8859-2");
        ALIASES.put("iso8859_3", "iso-8859-3");
        ALIASES.put("iso8859_4", "iso-8859-4");
        ALIASES.put("iso8859_5", "iso-8859-5");
        ALIASES.put("iso8859_6", "iso-8859-6");
        ALIASES.put("iso8859_7", "iso-8859-7");
        ALIASES.put("iso8859_8", "iso-8859-8");
        ALIASES.put("iso8859_9", "iso-8859-9");
        ALIASES.put("iso8859_15", "iso-8859-15");
        ALIASES.put("iso8859_15_fdis", "iso-8859-15");
        ALIASES.put("cp437",     "IBM437");
        ALIASES.put("cp737",     "IBM737");
        ALIASES.put("cp775",     "IBM775");
        ALIASES.put("cp850",     "IBM850");
        ALIASES.put("cp852",     "IBM852");
        ALIASES.put("cp855",     "IBM855");
        ALIASES.put("cp857",     "IBM857");
        ALIASES.put("cp860",     "IBM860");
        ALIASES.put("cp861",     "IBM861");
        ALIASES.put("cp863",    "IBM863");
        ALIASES.put("cp865",    "IBM865");
        ALIASES.put("cp866",    "IBM866");
        ALIASES.put("cp869",    "IBM869");
        ALIASES.put("cp874",    "IBM874");
        ALIASES.put("cp1250",   "windows-1250");
        ALIASES.put("cp1251",   "windows-1251");
        ALIASES.put("cp1252",   "windows-1252");
        ALIASES.put("cp1253",   "windows-1253");
        ALIASES.put("cp1254",   "windows-1254");
        ALIASES.put("cp1255",   "windows-1255");
        ALIASES.put("cp1256",   "windows-1256");
        ALIASES.put("cp1257",   "windows-1257");
        ALIASES.put("macroman", "macintosh");
        ALIASES.put("jis",          "iso-2022-jp");
        ALIASES.put("iso2022jp",    "iso-2022-jp");
        ALIASES.put("sjis",         "Shift_JIS");
        ALIASES.put("ms932",        "Shift_JIS");
        ALIASES.put("eucjis",       "EUC-JP");
        ALIASES.put("euc-jp-linux", "EUC-JP");
        ALIASES.put("euc_jp_linux", "EUC-JP");
        ALIASES.put("eucjp",        "EUC-JP");
        ALIASES.put("euc_jp",       "EUC-JP");
        ALIASES.put("euc-jp-linux", "EUC-JP");
        ALIASES.put("euc_kr",       "EUC-KR");
        ALIASES.put("ksc5601",      "KS_C_5601-1987");
        ALIASES.put("gb2312",       "GB2312");
        ALIASES.put("euc_cn",       "GB2312");
        ALIASES.put("ms950",        "Big5");
        ALIASES.put("utf8",         "UTF-8");
    }

    public static String canonicalCharsetName(String charsetName) {
        charsetName = resolveCharsetName(charsetName);
        // Lookup happens after resolution, so the key is the JVM's own name whenever
        // Charset.forName recognised the input. For example, "utf8" resolves to "UTF-8", which
        // lower-cases to "utf-8", finds no entry, and "UTF-8" is returned. Unrecognised names keep
        // their spelling unless their lower-case form is a key.
        String cs = (String) ALIASES.get(charsetName.toLowerCase());
        if (cs != null)
            charsetName = cs;
        return charsetName;
    }

    public static String resolveCharsetName(String charsetName) {
        // "default" in any letter case stands for the platform's file.encoding property.
        if ("default".equalsIgnoreCase(charsetName)) {
            charsetName = System.getProperty("file.encoding");
        }
        String cs = null;
        try {
            // Any exception here, such as an illegal or unsupported name, just leaves cs null so
            // the probe below decides.
            cs = Charset.forName(charsetName).name();
        } catch(Exception e) {
        }
        if (cs != null) {
            charsetName = cs;
        } else {
            // probe the encoding through the String constructor
            try {
                // The two bytes are plain ASCII; the decoded string is discarded, and only whether
                // the constructor accepts the name matters.
                byte[] test = new byte[2];
                test[0] = '=';
                test[1] = '>';
                // A null name is rejected by Charset.forName above and then ends in a
                // NullPointerException here, which is not caught.
                new String(test, charsetName);
            } catch(UnsupportedEncodingException e) {
                // A name the String constructor also rejects is replaced by file.encoding, or by
                // "ISO-8859-1" when that property is unset, so unknown charsets yield a usable
                // name instead of an exception. If the probe succeeds, the input comes back
                // unchanged.
                charsetName = System.getProperty("file.encoding", "ISO-8859-1");
            }
        }
        return charsetName;
    }
}
