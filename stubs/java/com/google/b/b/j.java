// Stands in for the QR decoder library's (obfuscated com.google.b.b) binarizer.
package com.google.b.b;

import com.google.b.g_2;

public class j {
    private final g_2 source;

    public j(g_2 source) {
        this.source = source;
    }

    public g_2 getSource() {
        return source;
    }
}
