package com.tormevo.sanctuary.srs.v8.common;

/**
 * Checks the vendor's signature of a license package. The check needs the vendor's public key,
 * which this build does not hold, so every package is refused.
 */
public class SignatureVerifier {

    /**
     * The envelope entry holding the signature.
     */
    public static final String SIGNATURE_KEY = "signature";

    private SignatureVerifier() {
    }

    /**
     * @throws VerificationException when the package cannot be verified
     */
    public static boolean verify(SignedPackage pkg) throws VerificationException {
        // A null envelope is treated like an envelope without a signature entry.
        final Object signature = (pkg.getEnvelope() == null) ? null : pkg.getEnvelope().get(SIGNATURE_KEY);
        if (signature == null) {
            throw new VerificationException("The license package carries no signature.");
        }
        // Every path through this method throws. verify never returns true, and callers see one of
        // the two messages.
        throw new VerificationException("No vendor key is available to verify the license package.");
    }
}
