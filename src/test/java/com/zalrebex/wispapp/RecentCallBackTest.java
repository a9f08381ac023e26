package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.CallingFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.CallScreens.*;
import static com.zalrebex.wispapp.ContactsStart.row;
import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A call the app missed is listed in the recents tab, marked missed; a tap on the row's info
 * calls the number back and the second user gets the invite.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecentCallBackTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void missedCallIsListedAndCalledBackFromRecents() throws Exception {
        backend.account("37499000551", "secret");
        backend.account("37499000552", "peer-secret");
        StartApp.connect("37499000551");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            Activity home = recentsAfterMissedCall(peer, "37499000551", "37499000552");
            View row = row(home, "+37499000552");
            TextView count = row.findViewById(R.id.recent_call_count);
            assertEquals(home.getResources().getColor(R.color.app_red_1), count.getCurrentTextColor());

            StartApp.tap(row.findViewById(R.id.recent_info));
            Activity call = next(home);
            assertTrue(call instanceof CallingFragmentActivity);
            assertEquals("37499000551", peer.await(122).get("number"));
        }
    }

    /**
     * The second user signs in, calls the app and hangs up before it is answered; home is then
     * launched on its recents tab, which lists the missed call.
     */
    static Activity recentsAfterMissedCall(SignalLink.Queued peer, String me, String other) throws Exception {
        peer.link.send("op", "login", "user", other, "password", "peer-secret");
        peer.await(101);
        peer.link.send("op", "call", "to", me, "callId", "c-" + me, "video", "audio");
        peer.await(124);
        peer.link.send("op", "hangup", "callId", "c-" + me);
        until(() -> WispEngine.getInstance().getRecentService().getRecentGroups(true).size() == 1);
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the calling screen that the ringing opened has closed with the call
        }

        grantMicrophone();
        Activity home = StartApp.launch();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        shows(home, "+" + other);
        return home;
    }
}
