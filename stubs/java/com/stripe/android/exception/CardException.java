// Stands in for com.stripe.android.exception.CardException, the card error of the Stripe card SDK.
package com.stripe.android.exception;

public class CardException extends Exception {
    public CardException(String message) {
        super(message);
    }
}
