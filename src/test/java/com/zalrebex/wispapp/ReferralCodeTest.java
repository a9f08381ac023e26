/*
 * Enters a referral code in settings and waits until the backend records it for the account. It
 * then waits for the success toast, whose text must carry the reseller name the backend was seeded
 * with. Reopening the referral screen must show the same code in a field that is now disabled.
 * toast reads the text whether the toast uses the app's custom layout or plain text.
 */
package com.zalrebex.wispapp;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wispapp.screens.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The referral code entered in settings goes to the server, which names the reseller it belongs
 * to; the screen opened again shows the code, no longer editable.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReferralCodeTest {
    private static final String NUMBER = "37499000471";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void referralCodeIsSentAndKept() throws Exception {
        backend.account(NUMBER, "secret");
        // The seeded reseller name is what the success message must include.
        backend.referralCode("FRIEND-2026", "Corner Shop");
        HomeActivity home = home(NUMBER);
        AppCompatActivity settings = open(home.findViewById(R.id.settings_layout));

        AppCompatActivity referral = open(settings.findViewById(R.id.referral_code_container));
        ((EditText) referral.findViewById(R.id.code_place_holder)).setText("FRIEND-2026");
        StartApp.tap(referral.findViewById(R.id.done_button));
        // The backend must record the code before the toast is checked, and the toast then waits
        // on its own, since it may come later than the record.
        until(() -> "FRIEND-2026".equals(backend.referral(NUMBER)));
        until(() -> ShadowToast.getLatestToast() != null);
        // The expected text is the success string formatted with the reseller name.
        assertEquals(referral.getString(R.string.settings_referral_success_alert_text, "Corner Shop"), toast());

        AppCompatActivity again = open(settings.findViewById(R.id.referral_code_container));
        EditText code = again.findViewById(R.id.code_place_holder);
        assertEquals("FRIEND-2026", code.getText().toString());
        // Once a code is stored, the field is shown but can no longer be edited.
        assertFalse(code.isEnabled());
    }

    /**
     * Same lookup as in the promo code test: the custom layout's text view first, then
     * Robolectric's plain toast text.
     */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_layout_text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
