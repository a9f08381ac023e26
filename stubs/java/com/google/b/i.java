// Stands in for the QR decoder library's (obfuscated com.google.b) "no code found" exception.
package com.google.b;

public class i extends Exception {
    public i() {
        super("No code found");
    }
}
