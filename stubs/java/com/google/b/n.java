// Stands in for the QR decoder library's (obfuscated com.google.b) decode result; a() is its text.
package com.google.b;

public class n {
    private final String text;

    public n(String text) {
        this.text = text;
    }

    public String a() {
        return text;
    }
}
