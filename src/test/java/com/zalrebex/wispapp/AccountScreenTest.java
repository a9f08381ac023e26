/*
 * Robolectric test driven against a BackendServer rule. It seeds an account with credit and polls
 * with until for each asynchronous result. It drives the screens through helpers shared with the
 * registration and settings tests, then checks both app state and server state after sign out.
 */
package com.zalrebex.wispapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.settings.more.settings.AccountScreen;
import com.zalrebex.zangi.core.util.PrefKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.hosted;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer shows the balance the server keeps for the user; on the account screen the user
 * edits the profile name, which the server stores, and signs out, which closes home, starts
 * the app over without the registration and takes the device off the number's pushes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountScreenTest {
    /**
     * Every account, credit and query on the backend uses this number.
     */
    private static final String NUMBER = "37499000411";
    /**
     * A non-static rule field, so each test instance gets its own BackendServer.
     */
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void balanceProfileNameAndSignOut() throws Exception {
        backend.account(NUMBER, "secret");
        backend.credit(NUMBER, 12.5);
        HomeActivity home = home(NUMBER);
        TextView balance = home.findViewById(R.id.balance_count);
        // Two decimals plus the currency code in the default locale, so under an English locale
        // 12.5 becomes "12.50 USD".
        String expected = String.format(Locale.getDefault(), "%.2f %s", 12.5, "USD");
        until(() -> balance.getText().toString().equals(expected));

        AppCompatActivity account = open(home.findViewById(R.id.my_accaunt));
        hosted(account, AccountScreen.class);
        // The same menu item is clicked before and after typing. The second click must send the
        // name, which the server then stores as "Ani Petrosyan".
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        ((EditText) account.findViewById(R.id.edit_first_name)).setText("Ani");
        ((EditText) account.findViewById(R.id.edit_last_name)).setText("Petrosyan");
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        until(() -> "Ani Petrosyan".equals(backend.profileName(NUMBER)));
        // The account_id view shows the first name only.
        assertEquals("Ani", ((TextView) account.findViewById(R.id.account_id)).getText().toString());

        // the server has the push token and the app has stored it, which sign out unregisters
        until(() -> backend.pushToken(NUMBER) != null
                && WispEngine.getInstance().getConfigurationService().getString(PrefKeys.REGISTRATION_ID, null) != null);
        StartApp.tap(account.findViewById(R.id.sign_out_btn));
        // Idling lets the confirm dialog appear before it is fetched as the latest dialog. The
        // next idle runs the sign-out it confirms.
        ShadowLooper.idleMainLooper();
        StartApp.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        // The default is true, so a missing key fails as well as a true value.
        assertFalse(WispEngine.getInstance().getConfigurationService().getBoolean("isRegistred", true));
        // The activity started after sign out must be MainZangiActivity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainZangiActivity.class.getName(), next.getComponent().getClassName());
        // the device no longer gets the number's pushes
        until(() -> backend.pushToken(NUMBER) == null);
    }
}
