// Stands in for the QR decoder library's (obfuscated com.google.b.b) binarizer; it holds ZXing's hybrid binarizer.
package com.google.b.b;

import com.google.b.g_2;
import com.google.zxing.common.HybridBinarizer;

public class j {
    /** ZXing's binarizer over the source, which the binary bitmap reads. */
    public final HybridBinarizer binarizer;

    public j(g_2 source) {
        binarizer = new HybridBinarizer(source.source);
    }
}
