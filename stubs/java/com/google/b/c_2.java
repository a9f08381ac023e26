// Stands in for the QR decoder library's (obfuscated com.google.b) binary bitmap.
package com.google.b;

public class c_2 {
    private final com.google.b.b.j binarizer;

    public c_2(com.google.b.b.j binarizer) {
        this.binarizer = binarizer;
    }

    public com.google.b.b.j getBinarizer() {
        return binarizer;
    }
}
