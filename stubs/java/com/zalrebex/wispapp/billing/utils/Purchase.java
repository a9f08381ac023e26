// Stands in for an in-app billing purchase; only the called members (no purchase is ever made).
package com.zalrebex.wispapp.billing.utils;

public class Purchase {
    private String sku;
    private String token;

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
