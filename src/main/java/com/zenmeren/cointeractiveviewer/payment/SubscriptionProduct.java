package com.zenmeren.cointeractiveviewer.payment;

/**
 * A catalog sold through the Android subscription that has its SKU.
 */
public class SubscriptionProduct extends BaseStoreProduct {

    public SubscriptionProduct(String sku) {
        super(sku);
    }
}
