// Stands in for the in-app billing product details (SKU details); only the called members.
package com.zalrebex.wispapp.billing.utils;

public class BillingProduct {
    private String sku;
    private String title;
    private String price;
    private String currency;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
