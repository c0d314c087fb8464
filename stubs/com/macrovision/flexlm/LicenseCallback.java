/*
 * Stand-in for the FLEXlm client library and its license server: told of every refused checkout.
 */
package com.macrovision.flexlm;

/**
 * Hears of the checkouts a License refuses, before the refusal is thrown to the caller.
 */
public interface LicenseCallback {

    void checkoutRefused(String feature, FlexlmException fe);
}
