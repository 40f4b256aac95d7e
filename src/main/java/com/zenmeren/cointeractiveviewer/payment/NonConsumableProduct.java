package com.zenmeren.cointeractiveviewer.payment;

/**
 * A catalog bought once and kept.
 */
public class NonConsumableProduct extends BaseStoreProduct {

    public NonConsumableProduct(String sku) {
        super(sku);
    }
}
