package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.codroidbilling.util.IabHelper;

/**
 * A catalog sold through the Android subscription that has its SKU.
 */
public class SubscriptionProduct extends BaseStoreProduct {

    public SubscriptionProduct(String sku) {
        super(sku);
    }

    @Override
    public String getItemType() {
        return IabHelper.ITEM_TYPE_SUBS;
    }
}
