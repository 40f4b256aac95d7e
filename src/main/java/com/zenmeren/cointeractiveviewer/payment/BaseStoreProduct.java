package com.zenmeren.cointeractiveviewer.payment;

/**
 * A product of the store, named by its SKU; its subclass tells how the store sells it.
 */
public abstract class BaseStoreProduct {

    private final String sku;

    protected BaseStoreProduct(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
