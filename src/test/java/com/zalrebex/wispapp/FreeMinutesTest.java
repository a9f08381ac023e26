/*
 * Checks that the free minutes the backend holds for an account reach the free-minutes screen,
 * opened from home through the buy-credit screen.
 */
package com.zalrebex.wispapp;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.settings.free.minutes.FreeMinutesListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.hosted;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;

/** From buy credit, "my free minutes" shows the free call time the server keeps for the user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FreeMinutesTest {
    private static final String NUMBER = "37499000481";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void freeMinutesFromTheServer() throws Exception {
        backend.account(NUMBER, "secret");
        // The backend is given 150 for the number; the expected text below shows it as 2.5
        // minutes, that is 150 / 60.
        backend.mine(NUMBER, 150);
        HomeActivity home = home(NUMBER);
        AppCompatActivity credit = open(home.findViewById(R.id.add_credit_button));

        AppCompatActivity minutes = open(credit.findViewById(R.id.my_free_minutes));
        hosted(minutes, FreeMinutesListFragment.class);
        TextView count = minutes.findViewById(R.id.free_minutes_count);
        // The count is filled in only after the server answers, so the test waits for non-empty
        // text before comparing.
        until(() -> count.getText().length() > 0);
        // The expected text uses the same String.format and default locale as the screen, so it
        // reads 2.50 min with the locale's decimal separator.
        assertEquals(String.format("%.2f %s", 2.5, "min"), count.getText().toString());
    }
}
