// Stands in for com.stripe.android.model.Card, the card of the Stripe card SDK; validateCard() tells whether the card is valid.
package com.stripe.android.model;

public class Card {
    public boolean validateCard() {
        return false;
    }
}
