// Stands in for the QR decoder library's (obfuscated com.google.b) luminance source base class; it holds ZXing's source.
package com.google.b;

import com.google.zxing.LuminanceSource;

public abstract class g_2 {
    /** ZXing's source, which the binarizer reads. */
    public final LuminanceSource source;

    g_2(LuminanceSource source) {
        this.source = source;
    }
}
