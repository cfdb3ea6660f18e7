/*
 * Stand-in for the in-app billing library's PurchaseInfo (the library is not served by any
 * package registry): the receipt data of a purchase and its signature.
 */
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
    }
}
