// Stands in for com.stripe.android.b.j, the obfuscated card token of the Stripe card SDK; a() gives its id.
package com.stripe.android.b;

public class j {
    private String id;

    public String a() {
        return id;
    }
}
