package com.tormevo.sanctuary.c8;

/**
 * Selects the products a caller wants to see.
 */
public interface ILicenseFilter {

    /**
     * True keeps the product in what the caller sees; false leaves it out.
     */
    public boolean accept(Product product);
}
