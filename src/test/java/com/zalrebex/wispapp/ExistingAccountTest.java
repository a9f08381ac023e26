/*
 * Signs in to an account the backend already holds, on a phone that already stores a password
 * login for it, and follows the app from registration to home. The backend account and the saved
 * credentials are set up before registration launches. A wrong password must bring up the refusal
 * dialog and leave the password screen up, and the right one must finish registration. The test
 * then checks the saved identity in the engine's configuration, starts the engine's NativeService
 * by hand until it connects, and hands registration's result to the launcher, which must start
 * HomeActivity.
 */
package com.zalrebex.wispapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.register.RegistrationActivity;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.user.UserCredentials;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * An account the backend already has, on a phone that signed in to it with a password before:
 * the app asks for the password; a wrong one is refused with the code's message, the right one
 * signs in, the credentials are saved, the engine connects and home opens.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExistingAccountTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void existingAccountSignsInWithItsPassword() throws Exception {
        backend.account("37499000004", "secret");
        StartApp.installNativeLibrary();
        // With lazy loading on, Robolectric creates the application on this first call; it must
        // exist before ZangiApplication.getInstance() below, and the native library is installed
        // before it.
        RuntimeEnvironment.getApplication();
        // Credentials from an earlier password sign-in (generated flag 0) for the same number are
        // stored before registration launches, giving the phone state the wait for
        // ENTER_PASSWORD_SCREEN relies on.
        UserCredentials earlier = new UserCredentials();
        earlier.setUserId("37499000004");
        earlier.setUserPassword("secret");
        earlier.setIsGeneratedPassword(0);
        ZangiApplication.getInstance().getZangiCommonStorageService().saveUserCredentials(earlier);

        RegistrationActivity registration = launchToNumberEntry();
        // Country code 374 and number 99000004 together make 37499000004, the account the backend
        // holds.
        countryCode(registration, "374");
        submit(registration, "99000004");
        until(() -> top(registration).equals("ENTER_PASSWORD_SCREEN"));

        // a wrong password: the server refuses it and the app says so
        EditText password = registration.findViewById(R.id.password_edit_text);
        password.setText("wrong-one");
        StartApp.tap(registration.findViewById(R.id.continue_btn));
        until(() -> DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing());
        TextView message = DialogUtils.getCurrentDialog().findViewById(android.R.id.message);
        assertEquals(registration.getString(R.string.password_not_correct_invalid), message.getText().toString());
        // The positive button dismisses the error; idling the main looper runs what the dismissal
        // posted before the screen is checked, and the flow must still be on the password screen.
        StartApp.tap(DialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertEquals("ENTER_PASSWORD_SCREEN", top(registration));

        // the right one signs in; the credentials are saved and the engine logs in with them
        password.setText("secret");
        StartApp.tap(registration.findViewById(R.id.continue_btn));
        // Registration finishing marks a successful sign-in; only then are the saved number and
        // password read from the engine's configuration.
        until(registration::isFinishing);
        WispEngine engine = WispEngine.getInstance();
        assertEquals("secret", engine.getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        assertEquals("37499000004", engine.getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        Intent service;
        // Drains the started-service queue until the NativeService intent turns up; the loop
        // leaves service null when the engine never started it.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !service.getComponent().getClassName().equals(NativeService.class.getName())) {
        }
        assertNotNull("the engine did not start its service", service);
        // Robolectric records started services without running them, so the test creates the
        // service and delivers that intent itself before waiting for the connection.
        Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
        until(() -> engine.getConnectionManager().isConnected());

        // the launcher opens home with the result
        shadowOf(StartApp.launcher).receiveResult(registration.getIntent(), shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        ShadowLooper.idleMainLooper();
        Intent home;
        // Same draining as for services: other started activities are skipped until HomeActivity
        // or the end of the queue.
        while ((home = shadowOf(StartApp.launcher).getNextStartedActivity()) != null
                && !home.getComponent().getClassName().equals(HomeActivity.class.getName())) {
        }
        assertNotNull("home was not started", home);
    }
}
