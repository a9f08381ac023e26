// Stands in for com.stripe.android.model.Token, the card token of the Stripe card SDK; getId() gives its id.
package com.stripe.android.model;

public class Token {
    private String id;
    public String getId() {
        return id;
    }
}
