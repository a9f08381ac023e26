// Stands in for the QR decoder library's (obfuscated com.google.b) luminance source over RGB pixels.
package com.google.b;

public class k extends g_2 {
    public k(int width, int height, int[] pixels) {
        super(width, height);
    }
}
