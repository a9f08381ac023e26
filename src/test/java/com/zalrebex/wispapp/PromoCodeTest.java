/*
 * Drives the promo code screen, reached from home through buy credit, against the backend rule. It
 * submits once with the field empty and once with a code the backend was seeded with. After each
 * submit it reads both the message shown and the account's balance on the backend, so it checks
 * that credit was applied only for the issued code. home, open and hosted are shared helpers from
 * the settings test, and until keeps the main looper running while replies arrive on other
 * threads.
 */
package com.zalrebex.wispapp;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.settings.more.settings.PromoCodeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.hosted;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * From buy credit, the promo code screen: an empty code is refused by the app without asking the
 * server; a code the server issued is charged to the user's balance.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PromoCodeTest {
    /**
     * Seeded as the account and used to open home, so every balance lookup below reads the same
     * account.
     */
    private static final String NUMBER = "37499000431";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void emptyCodeRefusedIssuedCodeCharged() throws Exception {
        backend.account(NUMBER, "secret");
        // The code is worth 3.0, and the balance starts at 0.0, so a charged code must leave
        // exactly 3.0.
        backend.promoCode("SPRING-2026", 3.0);
        HomeActivity home = home(NUMBER);
        AppCompatActivity credit = open(home.findViewById(R.id.add_credit_button));
        AppCompatActivity promo = open(credit.findViewById(R.id.promo_code));
        hosted(promo, PromoCodeFragment.class);

        // With no text typed, a single idle is enough because the refusal needs no server round
        // trip, so its toast already exists.
        shadowOf(promo).clickMenuItem(R.id.done_button);
        ShadowLooper.idleMainLooper();
        assertEquals(promo.getString(R.string.settings_promo_code_incorrect_server_alert_text), toast());
        // A delta of 0 demands exact equality: any charge at all would fail here.
        assertEquals(0.0, backend.balance(NUMBER), 0);

        ((EditText) promo.findViewById(R.id.code_place_holder)).setText("SPRING-2026");
        // Clears the first toast so that the wait below cannot be met by the refusal that is still
        // recorded.
        ShadowToast.reset();
        shadowOf(promo).clickMenuItem(R.id.done_button);
        // This time the answer comes from the server, so the looper is pumped until a new toast
        // appears.
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(promo.getString(R.string.settings_promo_code_success_alert_title), toast());
        assertEquals(3.0, backend.balance(NUMBER), 0);
    }

    /**
     * Prefers the text view of the app's custom toast layout, and falls back to Robolectric's
     * recorded text when the toast has no custom view or the view lacks that id.
     */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_layout_text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
