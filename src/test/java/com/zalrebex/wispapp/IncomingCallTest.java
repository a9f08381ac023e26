package com.zalrebex.wispapp;

import android.app.Activity;

import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.phone.InCallScreen;
import com.zalrebex.wispapp.screens.phone.IncomingCallScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowChoreographer;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.CallScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A second user, who is in the phone's address book, calls the app, which is at home: the
 * incoming screen opens and the caller hears it ring; the handle swiped onto accept answers, and
 * the in-call screen follows with its End call. The caller hangs up and calls again; swiped onto
 * decline, the call is declined at the caller's side, as is a third call that nobody answers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IncomingCallTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void incomingCallIsAnsweredBySwipeThenDeclined() throws Exception {
        ContactsStart.backend(backend, "37499000332");
        AddressBook.add("Siranush Karapetyan", "+37499000332");
        StartApp.connect(ContactsStart.ME);
        // The incoming screen's pulse restarts itself when it ends; frames that moved the clock on
        // by themselves would never let the looper go idle, so here they come as the test moves it.
        ShadowChoreographer.setPaused(true);
        grantMicrophone();
        Activity home = StartApp.launch();
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000332", "password", "secret");
            peer.await(101);

            peer.link.send("op", "call", "to", ContactsStart.ME, "callId", "call-1", "video", "audio");
            Activity call = next(home);
            assertTrue(call instanceof CallingFragmentActivity);
            assertTrue(screen(call) instanceof IncomingCallScreen);
            ContactsStart.shows(call, "Siranush Karapetyan");
            assertEquals("call-1", peer.await(124).get("callId"));
            swipeTo(call, R.id.accept);
            assertEquals("call-1", peer.await(125).get("callId"));
            settle(() -> screen(call) instanceof InCallScreen);
            StartApp.reach(call.findViewById(R.id.view_call_trying_imageButton_hang));
            peer.link.send("op", "hangup", "callId", "call-1");
            settle(call::isFinishing);

            peer.link.send("op", "call", "to", ContactsStart.ME, "callId", "call-2", "video", "audio");
            Activity second = next(home);
            assertTrue(screen(second) instanceof IncomingCallScreen);
            swipeTo(second, R.id.decline);
            assertEquals("call-2", peer.await(128).get("callId"));
            settle(second::isFinishing);

            // nobody answers: the call stops ringing once the session's 50 s run out, and is declined at the caller's side
            peer.link.send("op", "call", "to", ContactsStart.ME, "callId", "call-3", "video", "audio");
            Activity third = next(home);
            assertTrue(screen(third) instanceof IncomingCallScreen);
            settle(third::isFinishing);
            assertEquals("call-3", peer.await(128).get("callId"));
        }
    }
}
