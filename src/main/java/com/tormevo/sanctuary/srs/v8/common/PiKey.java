/*
 * Orders product entries by product id and, when the ids are equal, by sku.
 */
package com.tormevo.sanctuary.srs.v8.common;

/**
 * Key of a product entry: product id, then sku.
 */
public class PiKey implements Comparable<PiKey> {

    private final int productId;
    private final int sku;

    public PiKey(int productId, int sku) {
        this.productId = productId;
        this.sku = sku;
    }

    @Override
    public int compareTo(PiKey o) {
        // e.g. (1201,2) sorts before (1201,5) and after (1200,9); Integer.compare is used rather
        // than subtraction, so no overflow can occur.
        if (productId != o.productId) return Integer.compare(productId, o.productId);
        return Integer.compare(sku, o.sku);
    }
}
