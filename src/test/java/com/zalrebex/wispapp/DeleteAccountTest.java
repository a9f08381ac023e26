/*
 * Signs in a registered user through SettingsScreensTest.home, walks from settings to privacy,
 * taps delete account and presses the dialog's positive button. It then polls the backend until
 * the account is gone. Next it polls the application's started activities, idling the main looper
 * each round, until a restart intent appears. Finally it checks that the intent targets the
 * launcher activity and that the configuration service holds neither the username nor the
 * registered flag.
 */
package com.zalrebex.wispapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.wispapp.screens.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Delete account in privacy, confirmed: the server deletes the account, the app clears its
 * settings and starts over at its launcher.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeleteAccountTest {
    private static final String NUMBER = "37499000511";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void deletedOnTheServerAndStartedOver() throws Exception {
        backend.account(NUMBER, "secret");
        HomeActivity home = home(NUMBER);
        // Storage permission is granted before settings opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppCompatActivity settings = open(home.findViewById(R.id.settings_layout));
        AppCompatActivity privacy = open(settings.findViewById(R.id.privacy_container));

        StartApp.tap(privacy.findViewById(R.id.delete_account_list));
        // Runs pending main-thread work so the confirmation dialog is created before its button is
        // fetched; AlertDialog.getButton gives null for a dialog not yet created.
        ShadowLooper.idleMainLooper();
        StartApp.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> !backend.hasAccount(NUMBER));
        // A one-element array lets the lambda store the intent, because locals captured by a
        // lambda must be effectively final.
        Intent[] next = new Intent[1];
        until(() -> {
            // Idles every round so posted main-thread work, such as starting the next activity,
            // runs before the check.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so it is kept here for the
            // assertion below.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(MainZangiActivity.class.getName(), next[0].getComponent().getClassName());
        // The null default makes the check fail if any username is still stored; the false default
        // does the same for the registered flag.
        assertNull(WispEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null));
        assertFalse(WispEngine.getInstance().getConfigurationService().getBoolean("isRegistred", false));
    }
}
