package com.zalrebex.wispapp;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Buying credit ends unpaid: with Google billing (the build's choice) the device has no billing,
 * so the screen says the Play market is unavailable and lists no product; built for card payments
 * instead, the server allows no purchase, so the screen says the limit is reached. The balance
 * stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BuyCreditUnpaidTest {
    private static final String NUMBER = "37499000451";
    @Rule
    public final BackendServer backend = new BackendServer();

    @After
    public void stop() {
        AppConstants.GOOGLE_PURCHASE_ENABLED = true;
        AppConstants.STRIPE_PURCHASE_ENABLED = false;
    }

    @Test
    public void billingAndCardEndUnpaid() throws Exception {
        backend.account(NUMBER, "secret");
        backend.credit(NUMBER, 2.0);
        HomeActivity home = home(NUMBER);

        AppCompatActivity google = open(home.findViewById(R.id.add_credit_button));
        TextView info = google.findViewById(R.id.iab_info_text);
        until(() -> info.isShown() && info.getText().length() > 0);
        assertEquals(google.getString(R.string.iab_play_market), info.getText().toString());
        assertFalse(google.findViewById(R.id.buy_credit_list).isShown());

        AppConstants.GOOGLE_PURCHASE_ENABLED = false;
        AppConstants.STRIPE_PURCHASE_ENABLED = true;
        AppCompatActivity card = open(home.findViewById(R.id.add_credit_button));
        TextView cardInfo = card.findViewById(R.id.iab_info_text);
        until(() -> cardInfo.isShown() && cardInfo.getText().length() > 0);
        assertEquals(card.getString(R.string.credit_limit_text), cardInfo.getText().toString());
        assertFalse(card.findViewById(R.id.stripe_credit_list).isShown());
        assertEquals(2.0, backend.balance(NUMBER), 0);
    }
}
