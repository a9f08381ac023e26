/*
 * Mutable bean for one country's rate row; each getter returns what its setter stored, with the
 * two prices starting at 0.0 and the strings at null.
 */
package com.zalrebex.zangi.core.model.http;

/**
 * Rate of one country: description is the country name, lendline and mobile the per-minute prices.
 */
public class RatesListItem {
    private String description;
    /**
     * Spelled lendline as in its getter and setter, so renaming the pair changes the property name
     * they expose.
     */
    private double lendline;
    private double mobile;
    private String phoneCode;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLendline() {
        return lendline;
    }

    public void setLendline(double lendline) {
        this.lendline = lendline;
    }

    public double getMobile() {
        return mobile;
    }

    public void setMobile(double mobile) {
        this.mobile = mobile;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }
}
