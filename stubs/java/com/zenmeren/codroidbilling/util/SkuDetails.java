// Stand-in for the maker's in-app billing helper (not available): the store's details of a
// product: its SKU and price text.
package com.zenmeren.codroidbilling.util;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
