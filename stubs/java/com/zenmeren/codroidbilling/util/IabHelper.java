// Stand-in for the maker's in-app billing helper (not available), shaped like the helper of the
// platform's in-app billing that it wraps, with only the members the payment manager calls. It
// answers as a store where nothing is paid: setup succeeds, no product has details, nothing is
// owned, and a purchase flow ends in a failure result. Calls answer on the caller's thread. Only
// tests open the store: see TEST_PRICES.
package com.zenmeren.codroidbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /** Action of the store's purchase screen that a paid purchase flow starts for its result. */
    public static final String ACTION_PURCHASE = "standin.billing.PURCHASE";

    /**
     * Tests only: SKU to price text of the products a test puts on sale. Such a product has
     * details, and its purchase flow starts the purchase screen and completes when that screen's
     * result (RESULT_OK) reaches handleActivityResult. Nothing outside tests writes it.
     */
    public static final Map<String, String> TEST_PRICES = new HashMap<String, String>();

    private final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();
    private int pendingRequestCode;
    private String pendingSku;
    private String pendingItemType;
    private OnIabPurchaseFinishedListener pendingListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The license key is taken as the library gives it and not read: this store checks no signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            addSkuDetails(inventory, moreItemSkus);
            addSkuDetails(inventory, moreSubsSkus);
        }
        for (Purchase purchase : ownedPurchases.values()) {
            inventory.addPurchase(purchase);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    private static void addSkuDetails(Inventory inventory, List<String> skus) {
        for (String sku : skus) {
            if (TEST_PRICES.containsKey(sku)) {
                inventory.addSkuDetails(new SkuDetails(sku, TEST_PRICES.get(sku)));
            }
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        if (!TEST_PRICES.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable."), null);
            return;
        }
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingItemType = itemType;
        pendingListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("SKU", sku), requestCode);
    }

    /**
     * Answers whether the result was the pending purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(pendingItemType, new JSONObject()
                    .put("productId", pendingSku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .toString(), "");
            ownedPurchases.put(pendingSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned = purchase != null && ownedPurchases.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume.")
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }
}
