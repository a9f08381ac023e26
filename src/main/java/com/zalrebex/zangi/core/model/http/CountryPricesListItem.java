/*
 * Mutable bean of one destination row: setters store destination, code and price, and getters
 * return them as stored, with price starting at 0.0 and the strings at null.
 */
package com.zalrebex.zangi.core.model.http;

/**
 * Per-minute price of one destination (operator) and its dial code.
 */
public class CountryPricesListItem {
    private String destination;
    private String code;
    private double price;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
