/*
 * Uses four accounts: the app signs in as the first, the second and third sign in over raw signal
 * links, and the fourth never signs in. The second calls the third so it is busy when the app
 * dials it; after that call ends, the busy screen's retry must ring the second again. A call to
 * the fourth must then land on the unavailable screen.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.phone.CallingFragment;
import com.zalrebex.wispapp.screens.phone.OutgoingCallScreen;
import com.zalrebex.wispapp.screens.phone.UnavailableCallFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.CallScreens.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A user who is on another call is busy: the call screen turns to the busy screen, whose retry
 * calls again once the user is free. A user who is not signed in is unavailable: the unavailable
 * screen says so and offers the call out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BusyUnavailableCallTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void busyScreenRetriesAndUnavailableScreenOffersCallOut() throws Exception {
        backend.account("37499000511", "secret");
        backend.account("37499000512", "peer-secret");
        backend.account("37499000513", "third-secret");
        // Never signs in, which makes this the unavailable callee.
        backend.account("37499000514", "away-secret");
        StartApp.connect("37499000511");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223);
                SignalLink.Queued third = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000512", "password", "peer-secret");
            peer.await(101);
            third.link.send("op", "login", "user", "37499000513", "password", "third-secret");
            third.await(101);
            // The peer calls the third account under its own call id, so it is on a call when the
            // app rings it; the third waits for the 122 the server sends it.
            peer.link.send("op", "call", "to", "37499000513", "callId", "c-513");
            third.await(122);

            Activity dialer = openDialer();
            type(dialer, "37499000512");
            click(dialer, R.id.screen_tab_dialer_button_video);
            Activity call = pickSheetItem(dialer, 0);
            // Row 0 of the sheet starts the app call; with the callee busy, the call host must end
            // up showing CallingFragment.
            until(() -> screen(call) instanceof CallingFragment);

            // Ending the peer's other call frees it for the retry; the third waits for its 127.
            peer.link.send("op", "hangup", "callId", "c-513");
            third.await(127);
            click(call, R.id.retry_keypad_button_image);
            Activity again = next(call);
            assertTrue(screen(again) instanceof OutgoingCallScreen);
            // The retry is a new call, so its id is read from the 122 the peer gets, and the app's
            // hangup must reach the peer with that same id.
            String callId = (String) peer.await(122).get("callId");
            click(again, R.id.vie1w_call_trying_imageButton_hang);
            assertEquals(callId, peer.await(127).get("callId"));

            Activity dialer2 = openDialer();
            type(dialer2, "37499000514");
            click(dialer2, R.id.screen_tab_dialer_button_video);
            Activity away = pickSheetItem(dialer2, 0);
            until(() -> screen(away) instanceof UnavailableCallFragment);
            until(() -> away.getString(R.string.user_unavvailable_text).equals(
                    ((TextView) away.findViewById(R.id.view_call_trying_textView_info)).getText().toString()));
            // The unavailable screen's keypad button must stay enabled for the call out.
            assertTrue(away.findViewById(R.id.unavailable_keypad_button_image).isEnabled());
        }
    }
}
