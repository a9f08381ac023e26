// Stands in for the in-app billing inventory; it is always empty (no products, no purchases).
package com.zalrebex.wispapp.billing.utils;

public class Inventory {

    public BillingProduct getSkuDetails(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
