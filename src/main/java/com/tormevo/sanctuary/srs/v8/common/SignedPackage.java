package com.tormevo.sanctuary.srs.v8.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

/**
 * A license package as the signature check sees it: its envelope and its products as a stream.
 */
public interface SignedPackage {

    /**
     * A raw TreeMap, so entries are sorted by key. The signature is stored under
     * SignatureVerifier.SIGNATURE_KEY.
     */
    public TreeMap getEnvelope();

    public InputStream toStream() throws IOException;

    public InputStream toLegacyStream() throws IOException;

    public String getFileName();

    public String getFilePath();
}
