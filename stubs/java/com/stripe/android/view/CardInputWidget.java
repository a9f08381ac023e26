// Stands in for com.stripe.android.view.CardInputWidget, the Stripe card entry view; it takes no card (getCard() is null).
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.stripe.android.b.b;

public class CardInputWidget extends LinearLayout {

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public b getCard() {
        return null;
    }

    public void setCardInputListener(c listener) {
    }

    /** Card input callbacks: a(field) on focus change, a() card complete, b() expiry complete, c() CVC complete. */
    public interface c {
        void a(String focusField);

        void a();

        void b();

        void c();
    }
}
