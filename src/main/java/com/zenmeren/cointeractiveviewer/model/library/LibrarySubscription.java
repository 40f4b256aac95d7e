/*
 * Keeps a subscription's id, name, SKU, the ids of the catalogs it covers, and its store details
 * and purchase. The purchase is cached lazily: getPurchase reads storage the first time it is
 * asked while a SKU is set, and setPurchase writes storage before caching. isValidNow therefore
 * answers from either the memory cache or storage.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.codroidbilling.util.SkuDetails;

import java.util.ArrayList;

/**
 * A subscription of the library. It is sold in the Android store when it has a SKU and covers the
 * catalogs whose ids it lists. Its purchase is kept in the cache under the same key a catalog of
 * the same SKU uses.
 */
public class LibrarySubscription {
    private String subscriptionId;
    private String name;
    private String sku;
    /**
     * Final and handed out live by getCatalogIds, so callers fill it by adding to the returned
     * list; duplicates are not rejected.
     */
    private final ArrayList<String> catalogIds = new ArrayList<String>();
    private Purchase purchase;
    private SkuDetails skuDetails;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public ArrayList<String> getCatalogIds() {
        return catalogIds;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public boolean hasSkuDetails() {
        return skuDetails != null;
    }

    /**
     * Valid only means a purchase is found in memory or storage; no expiry or state of the
     * purchase is checked here.
     */
    public boolean isValidNow() {
        return getPurchase() != null;
    }

    /**
     * Walks the library's descendant catalogs in the library's own order, so the result follows
     * that order, not the order of catalogIds; each check is a linear contains.
     */
    public ArrayList<LibraryCatalog> validCatalogsForLibrary(Library library) {
        ArrayList<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
        for (LibraryCatalog catalog : library.getAllDescendantCatalogs()) {
            if (catalogIds.contains(catalog.getCatalogId())) {
                catalogs.add(catalog);
            }
        }
        return catalogs;
    }

    public Purchase getPurchase() {
        // Storage is read only while nothing is cached, so a stored null is looked up again on the
        // next call; with no SKU there is no key and nothing is read.
        if (purchase == null && sku != null) {
            purchase = LibraryCatalog.readStoredPurchase(getPurchaseStringId());
        }
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        // Storage is written whenever there is a purchase or a SKU to key it by; only a null
        // purchase with no SKU skips it.
        if (purchase != null || sku != null) {
            LibraryCatalog.storePurchase(getPurchaseStringId(), purchase);
        }
        this.purchase = purchase;
    }

    private String getPurchaseStringId() {
        // For example, SKU "gold" gives the key "PURCHASE_DATA_gold".
        return String.format("PURCHASE_DATA_%s", sku);
    }
}
