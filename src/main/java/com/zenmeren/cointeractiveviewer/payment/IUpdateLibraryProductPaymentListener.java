/*
 * Told when a library's store details were updated, or when store setup or the query failed.
 */
package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.cointeractiveviewer.model.library.Library;

public interface IUpdateLibraryProductPaymentListener {

    void successUpdatingLibraryPaymentInfo(Library library);

    void errorUpdatingLibraryPaymentInfo(Library library);
}
