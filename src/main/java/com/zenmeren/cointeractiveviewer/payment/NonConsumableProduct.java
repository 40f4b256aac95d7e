package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.codroidbilling.util.IabHelper;

/**
 * A catalog bought once and kept.
 */
public class NonConsumableProduct extends BaseStoreProduct {

    public NonConsumableProduct(String sku) {
        super(sku);
    }

    @Override
    public String getItemType() {
        return IabHelper.ITEM_TYPE_INAPP;
    }
}
