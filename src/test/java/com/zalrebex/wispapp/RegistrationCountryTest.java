package com.zalrebex.wispapp;

import android.widget.TextView;

import com.zalrebex.wispapp.screens.register.RegistrationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.InetAddress;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.launchToNumberEntry;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * The enter-number screen comes with the country of the device's address preset, as the
 * backend's location service finds it, so the user types only the number.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistrationCountryTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void numberEntryHasTheCountryOfTheAddress() throws Exception {
        // the device reaches the backend over loopback, which the location database puts in Armenia
        backend.country(InetAddress.getLoopbackAddress(), "AM");
        RegistrationActivity registration = launchToNumberEntry();
        until(() -> ((TextView) registration.findViewById(R.id.country_name)).getText().toString().equals("Armenia"));
        assertEquals("374", ((TextView) registration.findViewById(R.id.country_code)).getText().toString().replaceAll("[^0-9]", ""));
        ((TextView) registration.findViewById(R.id.user_id)).setText("99000003");
        until(() -> registration.findViewById(R.id.continue_btn).isEnabled());
    }
}
