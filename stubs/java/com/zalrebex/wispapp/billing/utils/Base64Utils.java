// Stands in for the billing helper's Base64 utility; only encode is called.
package com.zalrebex.wispapp.billing.utils;

public class Base64Utils {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
