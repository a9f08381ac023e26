package com.zalrebex.wispapp.model;

/**
 * A blocked number with the contact name and number type shown beside it.
 */
public class BlockedContact {
    private String name;
    private String number;
    private String numberType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }
}
