package com.tormevo.sanctuary.c8;

/**
 * One application configuration of a product.
 */
public interface IProductConfigurationItem {

    /**
     * True when no sku is shown for the product and the user cannot change it.
     */
    public boolean isSkuless();
}
