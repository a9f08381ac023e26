// Stands in for com.stripe.android.b.b, the obfuscated card of the Stripe card SDK; a() tells whether the card is valid.
package com.stripe.android.b;

public class b {

    public boolean a() {
        return false;
    }
}
