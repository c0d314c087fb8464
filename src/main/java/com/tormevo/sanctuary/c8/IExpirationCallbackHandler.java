package com.tormevo.sanctuary.c8;

/**
 * Receives the products whose term runs out.
 */
public interface IExpirationCallbackHandler {

    /**
     * Takes an array, so several products can be reported in one call.
     */
    public void handleExpiringLicenses(Product[] products);
}
