// Stands in for the QR decoder library's (obfuscated com.google.b) luminance source over a YUV (NV21) camera frame; hands it on to ZXing's.
package com.google.b;

import com.google.zxing.PlanarYUVLuminanceSource;

public class j extends g_2 {
    public j(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean reverseHorizontal) {
        super(new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height, reverseHorizontal));
    }
}
