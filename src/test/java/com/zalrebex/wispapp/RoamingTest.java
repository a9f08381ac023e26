/*
 * Runs the whole forwarding flow as one signed-in user, using navigation helpers shared with the
 * other settings and registration tests: the add screen, then the list, then the edit screen. Each
 * server-side check reads the roaming map the backend keeps for the account. That map is fetched
 * once, right after the add, and both later waits read from that same reference.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Call forwarding in settings: a roaming number added for a country is stored on the server and
 * made the active one; the list shows it, and edited from the list the server keeps the new
 * number, still active.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RoamingTest {
    /**
     * The account number is used to create the backend account, to sign in, and as the key for the
     * roaming map.
     */
    private static final String NUMBER = "37499000461";
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own
     * BackendServer.
     */
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void addActivateAndEditARoamingNumber() throws Exception {
        // The account has to exist on the backend before home() signs in with it.
        backend.account(NUMBER, "secret");
        HomeActivity home = home(NUMBER);
        AppCompatActivity settings = open(home.findViewById(R.id.settings_layout));
        AppCompatActivity forwarding = open(settings.findViewById(R.id.call_forwarding));

        // A local number and a calling code are typed in separate fields; the assertion below
        // expects the server to store them joined without a plus: 33 + 612345678 gives
        // 33612345678.
        AppCompatActivity add = open(forwarding.findViewById(R.id.add_roaming_button));
        ((EditText) add.findViewById(R.id.user_id)).setText("612345678");
        ((EditText) add.findViewById(R.id.country_code)).setText("33");
        // The test polls here instead of tapping at once, because the button may only turn enabled
        // on a later looper turn after the text changes.
        until(() -> add.findViewById(R.id.continue_btn).isEnabled());
        StartApp.tap(add.findViewById(R.id.continue_btn));
        Map<String, Map<String, Object>> roaming = backend.roaming(NUMBER);
        // The entry is keyed by FR, not by the typed calling code, and the wait ends only when
        // that entry exists and is marked active.
        until(() -> roaming.containsKey("FR") && Boolean.TRUE.equals(roaming.get("FR").get("active")));
        assertEquals("33612345678", roaming.get("FR").get("roamingNumber"));

        // The forwarding screen is opened again from settings, so its list loads after the server
        // already holds the number.
        AppCompatActivity list = open(settings.findViewById(R.id.call_forwarding));
        ListView numbers = list.findViewById(R.id.roaming_list);
        // The adapter may be set after the activity starts, so the null check sits inside the
        // wait.
        until(() -> numbers.getAdapter() != null && numbers.getAdapter().getCount() == 1);
        // The list shows the stored number with a leading plus, unlike the server's copy.
        assertEquals("+33612345678", numbers.getAdapter().getItem(0));
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        ShadowLooper.idleMainLooper();
        // The edit screen is built from the intent the click started, the same way
        // SettingsScreensTest.started does after a tap.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity edit = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        EditText userId = edit.findViewById(R.id.user_id);
        // The edit screen is filled with the local part only, without the calling code.
        assertEquals("612345678", userId.getText().toString());
        userId.setText("612345679");
        StartApp.tap(edit.findViewById(R.id.continue_btn));
        // Only the last digit changes, so the wait can tell the edited 33612345679 from the stored
        // 33612345678; the entry stays under FR.
        until(() -> "33612345679".equals(roaming.get("FR").get("roamingNumber")));
        assertEquals(true, roaming.get("FR").get("active"));
    }
}
