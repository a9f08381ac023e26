// Stands in for the QR decoder library's (obfuscated com.google.b) multi-format reader; the stand-in finds no code.
package com.google.b;

public class h {
    public n a(c_2 bitmap) throws i {
        throw new i();
    }
}
