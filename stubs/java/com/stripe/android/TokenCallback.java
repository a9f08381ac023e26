// Stands in for the token callback of the Stripe card SDK: onSuccess(token) on success, onError(error) on failure.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);
    void onError(Exception error);
}
