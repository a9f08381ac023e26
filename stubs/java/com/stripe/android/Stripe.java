// Stands in for the Stripe client (context, publishable key) of the Stripe card SDK; a token request is always refused.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, TokenCallback callback) {
        callback.onError(new CardException("Card payments are not available."));
    }
}
