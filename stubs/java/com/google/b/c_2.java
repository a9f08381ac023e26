// Stands in for the QR decoder library's (obfuscated com.google.b) binary bitmap; it holds ZXing's.
package com.google.b;

import com.google.zxing.BinaryBitmap;

public class c_2 {
    final BinaryBitmap bitmap;

    public c_2(com.google.b.b.j binarizer) {
        bitmap = new BinaryBitmap(binarizer.binarizer);
    }
}
