/*
 * Receives the outcome of a subscription purchase as one of three calls: bought, failed with the
 * store's message, or cancelled by the user.
 */
package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;

public interface ILibrarySubscriptionPurchaseListener {

    void successPurchase(LibrarySubscription librarySubscription);

    void errorPurchase(LibrarySubscription librarySubscription, String errorMessage);

    void canceledPurchase(LibrarySubscription librarySubscription);
}
