// Stands in for the QR decoder library's (obfuscated com.google.b) luminance source over a YUV (NV21) camera frame.
package com.google.b;

public class j extends g_2 {
    public j(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean reverseHorizontal) {
        super(width, height);
    }
}
