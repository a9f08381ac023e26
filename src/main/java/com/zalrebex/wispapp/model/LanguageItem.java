package com.zalrebex.wispapp.model;

/**
 * A language shown in the language list.
 */
public class LanguageItem {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
