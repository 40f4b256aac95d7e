/*
 * Replaces IabHelper's inventory query, purchase flow, result handling and consume under
 * Robolectric, with one store per shadow instance. Data goes in a circle: launchPurchaseFlow
 * records one pending request and starts the purchase screen. handleActivityResult matches that
 * request code and, on RESULT_OK, turns it into an owned Purchase. queryInventoryAsync reports
 * owned purchases together with details for the priced SKUs, and consumeAsync takes a purchase
 * back out. TEST_PRICES is static, so every instance shares it and it keeps its entries between
 * tests unless a test clears it.
 */
package com.zenmeren.codroidbilling.util;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests' store, in place of the unpaid billing stand-in: the products a test puts on sale in
 * TEST_PRICES (SKU to price text) have details, and their purchase flow starts the purchase screen
 * and completes when that screen's result (RESULT_OK) reaches handleActivityResult. Applied with
 * {@code @Config(shadows = ShadowIabHelper.class, instrumentedPackages = "com.zenmeren.codroidbilling")}.
 */
@Implements(IabHelper.class)
public class ShadowIabHelper {

    /**
     * SKUs absent from this map get no SkuDetails, and their purchase flow fails with
     * ITEM_UNAVAILABLE at once.
     */
    public static final Map<String, String> TEST_PRICES = new HashMap<String, String>();
    /** Action of the store's purchase screen that a paid purchase flow starts for its result. */
    public static final String ACTION_PURCHASE = "standin.billing.PURCHASE";

    /**
     * Keyed by SKU, so buying the same SKU again replaces the earlier Purchase instead of adding a
     * second one.
     */
    private final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();
    /**
     * Only one purchase can be pending: a second launchPurchaseFlow before its result overwrites
     * these fields, and the first listener is then never called.
     */
    private int pendingRequestCode;
    private String pendingSku;
    private String pendingItemType;
    private IabHelper.OnIabPurchaseFinishedListener pendingListener;

    /**
     * Calls the listener synchronously before returning, always with an OK result.
     */
    @Implementation
    protected void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                       IabHelper.QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            // When querySkuDetails is true, both lists must be non-null, because addSkuDetails
            // iterates them directly.
            addSkuDetails(inventory, moreItemSkus);
            addSkuDetails(inventory, moreSubsSkus);
        }
        // Owned purchases are reported whether or not details were asked for.
        for (Purchase purchase : ownedPurchases.values()) {
            inventory.addPurchase(purchase);
        }
        listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    private static void addSkuDetails(Inventory inventory, List<String> skus) {
        for (String sku : skus) {
            if (TEST_PRICES.containsKey(sku)) {
                inventory.addSkuDetails(new SkuDetails(sku, TEST_PRICES.get(sku)));
            }
        }
    }

    @Implementation
    protected void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                      IabHelper.OnIabPurchaseFinishedListener listener) {
        // For an unpriced SKU, nothing is recorded and no activity is started, so no later result
        // can complete this flow.
        if (!TEST_PRICES.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable."), null);
            return;
        }
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingItemType = itemType;
        pendingListener = listener;
        // The test completes the flow by passing this same requestCode to handleActivityResult.
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("SKU", sku), requestCode);
    }

    @Implementation
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false, so callers can route them elsewhere; a second result
        // for an already finished flow also returns false.
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        IabHelper.OnIabPurchaseFinishedListener listener = pendingListener;
        // Cleared before the listener runs, so a purchase finishes once even if the listener
        // triggers another result.
        pendingListener = null;
        // Every result code other than RESULT_OK, including RESULT_CANCELED, is reported as a user
        // cancel, and nothing becomes owned.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        try {
            // The purchase JSON carries only productId and the current time, and the signature is
            // empty.
            Purchase purchase = new Purchase(pendingItemType, new JSONObject()
                    .put("productId", pendingSku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .toString(), "");
            // Stored before the listener is told, so a listener that queries the inventory already
            // sees the purchase.
            ownedPurchases.put(pendingSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Implementation
    protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        // A null purchase, or a SKU not in the map, is reported as not owned; removal lets the SKU
        // be bought again.
        boolean owned = purchase != null && ownedPurchases.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, owned
                ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume.")
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }
}
