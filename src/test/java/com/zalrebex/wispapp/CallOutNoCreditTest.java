/*
 * Signs in an account with no credit and dials a number that has no account, picking the sheet's
 * fourth row, which opens the call host. The refused call must both post a notification with the
 * no-balance ticker and show an invitation dialog. The dialog's neutral button must start the
 * credit purchase and finish the call screen.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.CallingFragmentActivity;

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

import static com.zalrebex.wispapp.CallScreens.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call out from the dial pad to a phone number that is no app user's, with no credit on the
 * account: the server refuses it for credit, the app notifies it and asks to invite the number or
 * buy credit; learn how ends the call and opens the credit purchase.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallOutNoCreditTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void callOutWithoutCreditOffersCreditPurchase() throws Exception {
        backend.account("37499000521", "secret");
        StartApp.connect("37499000521");

        Activity dialer = openDialer();
        // No account is created for this number, so it belongs to no app user.
        type(dialer, "37455123456");
        click(dialer, R.id.screen_tab_dialer_button_video);
        Activity call = pickSheetItem(dialer, 3);
        assertTrue(call instanceof CallingFragmentActivity);

        String text = call.getString(R.string.send_invitation);
        // Waits until the latest dialog is an open alert carrying the invitation text.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String noBalance = call.getString(R.string.not_balnce_in_call);
        // Any posted notification may carry the ticker; String.valueOf turns a missing ticker into
        // "null", which does not match.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                noBalance.equals(String.valueOf(n.tickerText))));

        StartApp.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        // Runs what the tap left on the main looper before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(call).getNextStartedActivity();
        // The neutral button must lead to buying credit and close the call screen.
        assertEquals(BuyCreditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(call.isFinishing());
    }
}
