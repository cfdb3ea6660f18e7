/*
 * Stand-in for the in-app billing library's TransactionDetails (the library is not served by any
 * package registry): the product bought and its receipt.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final String productId;
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(String productId, PurchaseInfo purchaseInfo) {
        this.productId = productId;
        this.purchaseInfo = purchaseInfo;
    }
}
