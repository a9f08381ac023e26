// Stands in for the obfuscated token callback of the Stripe card SDK: a(token) on success, a(error) on failure.
package com.stripe.android;

import com.stripe.android.b.j;

public interface c_2 {
    void a(j token);

    void a(Exception error);
}
