package com.zenmeren.cointeractiveviewer.payment;

/**
 * A product of the store, named by its SKU, of one store item type.
 */
public abstract class BaseStoreProduct {

    private final String sku;

    protected BaseStoreProduct(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The billing item type the store sells this product as.
     */
    public abstract String getItemType();
}
