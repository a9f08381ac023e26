package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.register.RegistrationActivity;
import com.zalrebex.wispapp.util.DialogUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user from the first start through the registration screens, against the backend
 * stand-in: getting started, a number the app refuses, then a new number, the PIN and home.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistrationScreensTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void newUserRegistersAndReachesHome() throws Exception {
        RegistrationActivity registration = launchToNumberEntry();
        countryCode(registration, "374");

        // a number too short for the app: its message, and the screen stays
        submit(registration, "12");
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text);
        assertEquals(registration.getString(R.string.invalid_number_new), toast.getText().toString());
        assertEquals("ENTER_USER_ID", top(registration));
        assertTrue(DialogUtils.getCurrentDialog() == null || !DialogUtils.getCurrentDialog().isShowing());

        // a new number: the app asks to confirm it before a PIN is sent
        submit(registration, "99000002");
        until(() -> DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing());
        StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> top(registration).equals("PIN_CODE"));

        // the server sent the PIN by SMS when the number signed up
        assertNotNull(backend.pin("37499000002"));
        // the wait for the SMS counts down in minutes and seconds
        TextView timer = registration.findViewById(R.id.timer_text);
        until(() -> timer.getText().toString().matches(registration.getString(R.string.pin_code_waiting_info_sms, "01:[0-5]\\d")));

        EditText pin = registration.findViewById(R.id.pin_code);
        until(pin::isEnabled);
        pin.setText(backend.pin("37499000002"));
        until(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

        // the launcher gets the result and opens home; before that, the screens only asked for
        // permissions
        Activity main = StartApp.launcher;
        for (Intent asked = shadowOf(main).getNextStartedActivity(); asked != null; asked = shadowOf(main).getNextStartedActivity()) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        }
        shadowOf(main).receiveResult(registration.getIntent(), shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        ShadowLooper.idleMainLooper();
        Intent homeIntent = shadowOf(main).getNextStartedActivity();
        assertNotNull("home was not started", homeIntent);
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        Activity home = StartApp.runFor(Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get(),
                Duration.ofSeconds(1));
        assertTrue(home.getClass().getName(), home instanceof HomeActivity);
    }

    /** Starts the app and taps through the getting-started pages to the enter-number screen. */
    static RegistrationActivity launchToNumberEntry() throws Exception {
        RegistrationActivity registration = (RegistrationActivity) StartApp.launch();
        while (top(registration).equals("GETTING_STARTED_SCREEN")) {
            StartApp.tap(registration.findViewById(R.id.next_button_id));
            ShadowLooper.idleMainLooper();
        }
        assertEquals("ENTER_USER_ID", top(registration));
        return registration;
    }

    /** Types the country code and waits until the screen names its country. */
    static void countryCode(RegistrationActivity registration, String code) throws InterruptedException {
        ((EditText) registration.findViewById(R.id.country_code)).setText(code);
        until(() -> !((TextView) registration.findViewById(R.id.country_name)).getText().toString()
                .equals(registration.getString(R.string.choose_country)));
    }

    /** Types the number and taps continue. */
    static void submit(RegistrationActivity registration, String number) {
        ((EditText) registration.findViewById(R.id.user_id)).setText(number);
        ShadowLooper.idleMainLooper();
        assertTrue(registration.findViewById(R.id.continue_btn).isEnabled());
        StartApp.tap(registration.findViewById(R.id.continue_btn));
        ShadowLooper.idleMainLooper();
    }

    /** The name of the registration screen on top of the back stack. */
    static String top(AppCompatActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.registration_fragment_container);
        return fragment == null ? "" : fragment.getTag();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
