// Stands in for the obfuscated Stripe client (context, publishable key); a token request is always refused.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.a.d;
import com.stripe.android.b.b;

public class b_2 {

    public b_2(Context context, String publishableKey) {
    }

    public void a(b card, c_2 callback) {
        callback.a(new d("Card payments are not available."));
    }
}
