/*
 * Stand-in for the in-app billing library's BillingProcessor, which no package registry serves.
 * Billing is not rebuilt: every purchase answers unpaid through onBillingError. Only a test's own
 * call of payNextPurchaseInTest makes the next purchase paid; it then reaches onProductPurchased
 * with a receipt built from the product, and consumePurchase consumes it.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class BillingProcessor {

    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static boolean nextPurchasePaid = false;

    private final IBillingHandler eventHandler;
    private final Set<String> owned = new HashSet<String>();

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        eventHandler = handler;
    }

    /** For tests only: the next purchase is paid */
    public static void payNextPurchaseInTest() {
        nextPurchasePaid = true;
    }

    /** Answers later on the main thread, as the store's purchase screen would */
    public boolean purchase(final Activity activity, final String productId) {
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    purchased(activity, productId);
                } else {
                    eventHandler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                }
            }
        });
        return true;
    }

    private void purchased(Activity activity, String productId) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("productId", productId);
            receipt.put("packageName", activity.getPackageName());
            receipt.put("purchaseTime", System.currentTimeMillis());
            receipt.put("purchaseState", 0);
            String data = receipt.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            owned.add(productId);
            eventHandler.onProductPurchased(productId, new TransactionDetails(productId,
                    new PurchaseInfo(data, Base64.encodeToString(digest, Base64.NO_WRAP))));
        } catch (Exception e) {
            eventHandler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, e);
        }
    }

    public boolean consumePurchase(String productId) {
        return owned.remove(productId);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
