package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * Rates reply: the per-country rates, the currency they are given in and the names of the top
 * destinations.
 */
public class RateRequestItem {
    private String currenciesCode;
    private List<RatesListItem> countries;
    private List<String> top;

    public String getCurrenciesCode() {
        return currenciesCode;
    }

    public void setCurrenciesCode(String currenciesCode) {
        this.currenciesCode = currenciesCode;
    }

    public List<RatesListItem> getCountries() {
        return countries;
    }

    public void setCountries(List<RatesListItem> countries) {
        this.countries = countries;
    }

    public List<String> getTop() {
        return top;
    }

    public void setTop(List<String> top) {
        this.top = top;
    }
}
