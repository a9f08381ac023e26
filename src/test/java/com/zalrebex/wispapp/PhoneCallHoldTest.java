/*
 * Holds and resumes an accepted app video call around a ringing phone call. The app dials the peer
 * from the dialer's video button and the first sheet item, and the peer accepts with the callId
 * read from what it awaits. The test waits for the in-call screen. It then sets the telephony
 * state to ringing and broadcasts the change, expecting a peer entry for the same callId. Setting
 * the state back to idle must bring another entry for that call.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalrebex.wispapp.screens.phone.InCallScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.CallScreens.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone call that comes during an app call puts the app call on hold, and the other side is
 * told; when the phone call ends the app call is resumed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PhoneCallHoldTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void phoneCallHoldsAndResumesAppCall() throws Exception {
        backend.account("37499000531", "secret");
        backend.account("37499000532", "peer-secret");
        StartApp.connect("37499000531");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000532", "password", "peer-secret");
            peer.await(101);

            Activity dialer = openDialer();
            type(dialer, "37499000532");
            click(dialer, R.id.screen_tab_dialer_button_video);
            Activity call = pickSheetItem(dialer, 0);
            // The call id is made by the app, so it is read from what the peer receives and reused
            // for the accept and both later checks.
            String callId = (String) peer.await(122).get("callId");
            peer.link.send("op", "accept", "callId", callId);
            until(() -> screen(call) instanceof InCallScreen);

            Application app = RuntimeEnvironment.getApplication();
            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // The shadow's call state and the broadcast extra both say ringing, so the state the
            // app reads agrees with the broadcast.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+37410555555");
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
            // Idling the main looper delivers the broadcast before the peer starts waiting.
            ShadowLooper.idleMainLooper();
            assertEquals(callId, peer.await(142).get("callId"));

            // Idle is set only on the shadow, with no broadcast, so the resume depends on the app
            // seeing the telephony state change itself.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
            ShadowLooper.idleMainLooper();
            assertEquals(callId, peer.await(143).get("callId"));
        }
    }
}
