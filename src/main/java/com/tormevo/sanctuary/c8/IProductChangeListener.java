package com.tormevo.sanctuary.c8;

/**
 * Hears of every change to the product set of a license manager.
 */
public interface IProductChangeListener {

    /**
     * Passes the manager itself, so the listener can read the new product set from it.
     */
    public void productsChanged(SanctLicenseManager manager);
}
