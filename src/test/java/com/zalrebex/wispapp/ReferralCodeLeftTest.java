/*
 * Enters a referral code, taps done, then leaves and destroys the screen before the server
 * answers. It waits on the backend until the code is recorded, then opens the referral screen
 * again from settings and expects the code to be shown. This checks that an answer arriving after
 * the screen is gone is still stored.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static com.zalrebex.wispapp.SettingsScreensTest.started;
import static org.junit.Assert.assertEquals;

/**
 * A referral code that the server takes after the user has left the screen is kept, and the
 * screen opened again shows it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReferralCodeLeftTest {
    private static final String NUMBER = "37499000472";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void codeTakenAfterTheScreenIsLeftIsKept() throws Exception {
        backend.account(NUMBER, "secret");
        backend.referralCode("FRIEND-2027", "Corner Shop");
        AppCompatActivity settings = open(home(NUMBER).findViewById(R.id.settings_layout));
        // started returns the controller rather than the activity, so the test can drive the
        // screen's lifecycle itself after leaving.
        ActivityController<? extends Activity> referral = started(settings.findViewById(R.id.referral_code_container));
        ((EditText) referral.get().findViewById(R.id.code_place_holder)).setText("FRIEND-2027");
        StartApp.tap(referral.get().findViewById(R.id.done_button));
        // the user goes back before the server answers
        referral.get().onBackPressed();
        referral.pause().stop().destroy();
        // The wait is on the backend, because no screen is left to show the result.
        until(() -> "FRIEND-2027".equals(backend.referral(NUMBER)));

        // A fresh screen has only stored state to fill the field from.
        EditText code = open(settings.findViewById(R.id.referral_code_container)).findViewById(R.id.code_place_holder);
        assertEquals("FRIEND-2027", code.getText().toString());
    }
}
