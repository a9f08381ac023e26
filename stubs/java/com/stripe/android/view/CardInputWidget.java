// Stands in for com.stripe.android.view.CardInputWidget, the Stripe card entry view; it takes no card (getCard() is null).
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return null;
    }

    public void setCardInputListener(CardInputListener listener) {
    }

    /** Card input callbacks. */
    public interface CardInputListener {
        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }
}
