/*
 * Reuses recentsAfterMissedCall to reach home on its recents tab, which then lists one missed call
 * from the second account. A tap on that row opens the details screen, taken with next from the
 * call screen helpers. The details must name the number and list exactly one call, typed MISSED.
 * Tapping the details' call button must open the calling screen, and the peer's link must then
 * carry code 122 naming the app's account as the caller.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;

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
import static com.zalrebex.wispapp.ContactsStart.row;
import static com.zalrebex.wispapp.ContactsStart.shows;
import static com.zalrebex.wispapp.RecentCallBackTest.recentsAfterMissedCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A tap on a missed call's row in the recents tab opens the call's details: the number and its
 * calls, the missed one marked so; the details' call button calls the number and the second user
 * gets the invite.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecentCallDetailsTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void recentDetailsShowMissedCallAndCall() throws Exception {
        backend.account("37499000561", "secret");
        backend.account("37499000562", "peer-secret");
        // The first account is connected before the peer's link opens, so it is online to be
        // called.
        StartApp.connect("37499000561");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            Activity home = recentsAfterMissedCall(peer, "37499000561", "37499000562");
            // Recents show the number with a leading "+", so the row is looked up in that form.
            StartApp.tap(row(home, "+37499000562"));
            Activity details = next(home);
            shows(details, "+37499000562");
            ListView calls = details.findViewById(R.id.recent_outgoing_calls_list);
            assertEquals(1, calls.getAdapter().getCount());
            // The list item is the engine's own RecentItem, so its type is compared directly, not
            // its displayed text.
            assertEquals(RecentType.MISSED, ((RecentItem) calls.getAdapter().getItem(0)).getType());

            StartApp.tap(details.findViewById(R.id.call_button_layout_id));
            Activity call = next(details);
            assertTrue(call instanceof CallingFragmentActivity);
            // await returns the fields of the code 122 frame; its number is the caller, the app's
            // account.
            assertEquals("37499000561", peer.await(122).get("number"));
        }
    }
}
