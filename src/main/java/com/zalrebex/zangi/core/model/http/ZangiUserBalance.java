package com.zalrebex.zangi.core.model.http;

/**
 * Account balance; balance is boxed so a missing value stays null.
 */
public class ZangiUserBalance {
    private Double balance;
    private String currencyCode;

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
