/*
 * Mutable holder of one country's two call prices: countryName, phoneCode and currencyCode
 * describe the row, while outCall and callBack each wrap their own amount in the nested CallPrice,
 * so a price is read as getOutCall().getPrice() once the wrapper is known not to be null.
 */
package com.zalrebex.zangi.core.model.http;

/**
 * Call-out and callback prices for one country.
 */
public class CallBackCallOutPriceName {
    private String countryName;
    private String phoneCode;
    private String currencyCode;
    /**
     * Null until setOutCall is called; the getter hands back the same CallPrice object, so
     * changing its price changes this row.
     */
    private CallPrice outCall;
    private CallPrice callBack;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public CallPrice getOutCall() {
        return outCall;
    }

    public void setOutCall(CallPrice outCall) {
        this.outCall = outCall;
    }

    public CallPrice getCallBack() {
        return callBack;
    }

    public void setCallBack(CallPrice callBack) {
        this.callBack = callBack;
    }

    /**
     * Static nested class, so a CallPrice can be built without an enclosing row; price reads as
     * 0.0 until set.
     */
    public static class CallPrice {
        private double price;

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }
}
