package com.tormevo.sanctuary.lm.mgr.verification;

/**
 * Marks what license verification reports back: a VerificationRequest or a VerificationResult.
 */
public interface ServiceNotification {
}
