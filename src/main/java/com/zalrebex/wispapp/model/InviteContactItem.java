package com.zalrebex.wispapp.model;

/**
 * A contact number that can be invited.
 */
public class InviteContactItem {
    private String name;
    private String number;
    private String numberWithoutPlus;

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

    public String getNumberWithoutPlus() {
        return numberWithoutPlus;
    }

    public void setNumberWithoutPlus(String numberWithoutPlus) {
        this.numberWithoutPlus = numberWithoutPlus;
    }
}
