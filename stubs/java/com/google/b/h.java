// Stands in for the QR decoder library's (obfuscated com.google.b) multi-format reader; hands the decoding on to ZXing's.
package com.google.b;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;

public class h {
    public n a(c_2 bitmap) throws i {
        try {
            return new n(new MultiFormatReader().decode(bitmap.bitmap).getText());
        } catch (NotFoundException e) {
            throw new i();
        }
    }
}
