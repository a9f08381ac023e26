// Stands in for the QR decoder library's (obfuscated com.google.b) luminance source over RGB pixels; hands it on to ZXing's.
package com.google.b;

import com.google.zxing.RGBLuminanceSource;

public class k extends g_2 {
    public k(int width, int height, int[] pixels) {
        super(new RGBLuminanceSource(width, height, pixels));
    }
}
