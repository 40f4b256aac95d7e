/*
 * Receives the outcome of a catalog purchase as one of three calls: bought, failed with the
 * store's message, or cancelled by the user.
 */
package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

public interface ILibraryCatalogPurchaseListener {

    void successPurchase(LibraryCatalog libraryCatalog);

    void errorPurchase(LibraryCatalog libraryCatalog, String errorMessage);

    void canceledPurchase(LibraryCatalog libraryCatalog);
}
