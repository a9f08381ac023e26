package com.zalrebex.wispapp;

import android.widget.EditText;

import com.zalrebex.wispapp.screens.register.RegistrationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.countryCode;
import static com.zalrebex.wispapp.RegistrationScreensTest.launchToNumberEntry;
import static com.zalrebex.wispapp.RegistrationScreensTest.submit;
import static com.zalrebex.wispapp.RegistrationScreensTest.top;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * An existing number on a new phone: the PIN screen asks the server to send the PIN by SMS, again
 * when the user comes back to it, and the last PIN signs the phone in with a generated password.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PinResendTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void pinScreenAsksTheServerForTheSmsAgain() throws Exception {
        backend.account("37499000005", "secret");
        RegistrationActivity registration = launchToNumberEntry();
        countryCode(registration, "374");
        submit(registration, "99000005");
        until(() -> top(registration).equals("PIN_CODE"));
        until(() -> backend.pin("37499000005") != null);
        String first = backend.pin("37499000005");

        // back to the number and on again: the PIN is sent anew
        registration.onBackPressed();
        until(() -> top(registration).equals("ENTER_USER_ID"));
        submit(registration, "99000005");
        until(() -> top(registration).equals("PIN_CODE"));
        until(() -> !first.equals(backend.pin("37499000005")));

        EditText pin = registration.findViewById(R.id.pin_code);
        until(pin::isEnabled);
        pin.setText(backend.pin("37499000005"));
        until(registration::isFinishing);
        String saved = WispEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        assertEquals(6, saved.length());
        assertNotEquals("secret", saved);
    }
}
