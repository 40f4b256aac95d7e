package com.zenmeren.cointeractiveviewer.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.IabResult;
import com.zenmeren.codroidbilling.util.Inventory;
import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;

import java.util.ArrayList;

/**
 * The store of one library: product details and owned purchases onto its catalogs and
 * subscriptions, and their purchase. The store is reached through the billing helper with the
 * library's license key, handed on as the library gives it.
 */
public class COIPaymentManager {

    private static final int PURCHASE_REQUEST_CODE = 10001;

    private final IabHelper iabHelper;
    private volatile boolean billingAvailable;

    public COIPaymentManager(Context context, Library library) {
        iabHelper = new IabHelper(context, library.getGooglePlayLicenseKey());
    }

    /**
     * Whether the store was reached, which the first product update finds out.
     */
    public boolean canBuy() {
        return billingAvailable;
    }

    /**
     * Sets up the store when it is not yet, then puts each product's details and owned purchase
     * onto the catalogs and Android subscriptions of the library. The store is the truth: a
     * purchase it no longer owns is cleared.
     */
    public void updateLibraryProductPaymentInfo(final Library library, final IUpdateLibraryProductPaymentListener listener) {
        if (billingAvailable) {
            queryInventory(library, listener);
            return;
        }
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                billingAvailable = result.isSuccess();
                if (billingAvailable) {
                    queryInventory(library, listener);
                } else {
                    listener.errorUpdatingLibraryPaymentInfo(library);
                }
            }
        });
    }

    private void queryInventory(final Library library, final IUpdateLibraryProductPaymentListener listener) {
        ArrayList<String> itemSkus = new ArrayList<String>();
        ArrayList<String> subscriptionSkus = new ArrayList<String>();
        for (LibraryCatalog catalog : library.getAllDescendantCatalogs()) {
            BaseStoreProduct product = catalog.getStoreProduct();
            if (product != null) {
                (product instanceof SubscriptionProduct ? subscriptionSkus : itemSkus).add(product.getSku());
            }
        }
        for (LibrarySubscription subscription : library.getAndroidSubscriptions()) {
            subscriptionSkus.add(subscription.getSku());
        }

        iabHelper.queryInventoryAsync(true, itemSkus, subscriptionSkus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (!result.isSuccess()) {
                    listener.errorUpdatingLibraryPaymentInfo(library);
                    return;
                }
                for (LibraryCatalog catalog : library.getAllDescendantCatalogs()) {
                    BaseStoreProduct product = catalog.getStoreProduct();
                    if (product != null) {
                        catalog.setSkuDetails(inventory.getSkuDetails(product.getSku()));
                        // A catalog sold as a subscription is bought through the subscription.
                        if (product instanceof NonConsumableProduct) {
                            catalog.setPurchase(inventory.getPurchase(product.getSku()));
                        }
                    }
                }
                for (LibrarySubscription subscription : library.getAndroidSubscriptions()) {
                    subscription.setSkuDetails(inventory.getSkuDetails(subscription.getSku()));
                    subscription.setPurchase(inventory.getPurchase(subscription.getSku()));
                }
                listener.successUpdatingLibraryPaymentInfo(library);
            }
        });
    }

    /**
     * A bought catalog keeps its purchase. The listener is called on the main thread.
     */
    public void buyLibraryCatalog(Activity activity, final LibraryCatalog catalog, final ILibraryCatalogPurchaseListener listener) {
        iabHelper.launchPurchaseFlow(activity, catalog.getSku(), IabHelper.ITEM_TYPE_INAPP, PURCHASE_REQUEST_CODE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isSuccess()) {
                            catalog.setPurchase(purchase);
                            listener.successPurchase(catalog);
                        } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                            listener.canceledPurchase(catalog);
                        } else {
                            listener.errorPurchase(catalog, result.getMessage());
                        }
                    }
                });
    }

    /**
     * A bought subscription keeps its purchase. The listener is called on the main thread.
     */
    public void buyLibrarySubscription(Activity activity, final LibrarySubscription subscription,
                                       final ILibrarySubscriptionPurchaseListener listener) {
        iabHelper.launchPurchaseFlow(activity, subscription.getSku(), IabHelper.ITEM_TYPE_SUBS, PURCHASE_REQUEST_CODE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isSuccess()) {
                            subscription.setPurchase(purchase);
                            listener.successPurchase(subscription);
                        } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                            listener.canceledPurchase(subscription);
                        } else {
                            listener.errorPurchase(subscription, result.getMessage());
                        }
                    }
                });
    }

    /**
     * The store's purchase screen answers through the activity's results.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Consumes the catalog's purchase in the store; the caller clears it on success.
     */
    public void removePurchase(LibraryCatalog catalog, IabHelper.OnConsumeFinishedListener listener) {
        iabHelper.consumeAsync(catalog.getPurchase(), listener);
    }
}
