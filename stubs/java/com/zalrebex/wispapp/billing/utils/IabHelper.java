// Stands in for the in-app billing helper; billing is unavailable: setup, queries and purchases fail, nothing is consumed.
package com.zalrebex.wispapp.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    /**
     * 3 is Play Billing's BILLING_UNAVAILABLE response code, which every result here reports.
     */
    private static final int BILLING_UNAVAILABLE = 3;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onSetupFinished(unavailable());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus,
                                    OnInventoryQueryListener listener) throws IabException {
        listener.onInventoryQueried(unavailable(), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) throws IabException {
        listener.onPurchaseFinished(unavailable(), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, unavailable());
    }

    public void dispose() throws IabException {
    }

    private static BillingErrorCode unavailable() {
        return new BillingErrorCode(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    public interface OnIabSetupFinishedListener {
        void onSetupFinished(BillingErrorCode result);
    }

    public interface OnInventoryQueryListener {
        void onInventoryQueried(BillingErrorCode result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingErrorCode result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingErrorCode result);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }
}
