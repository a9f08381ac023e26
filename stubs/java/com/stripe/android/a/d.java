// Stands in for com.stripe.android.a.d, the obfuscated card error thrown by the Stripe card SDK.
package com.stripe.android.a;

public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
