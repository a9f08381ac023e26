/*
 * Checks the chat header's subtitle against the peer's presence. The peer logs in and sends a
 * text, so a conversation appears in the messages tab. Opening it must show the online string
 * while the link is open. Closing the link ends the peer's session, and the same chat opened again
 * must show a subtitle that starts with the last-online-today string.
 */
package com.zalrebex.wispapp;

import android.app.Activity;

import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;

/**
 * The chat screen's header shows the peer online while the peer is signed in, and the time the
 * peer was last seen once the peer has signed out, as the signalling service tells.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PresenceTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void chatHeaderShowsPeerOnlineThenLastSeen() throws Exception {
        backend.account("37499000341", "secret");
        backend.account("37499000342", "peer-secret");
        StartApp.connect("37499000341");
        Activity home = StartApp.launch();
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000342", "password", "peer-secret");
            peer.await(101);
            // A message from the peer is what puts the chat in the messages tab, giving the test a
            // row to tap.
            peer.link.send("op", "msg", "body", "{\"msgId\":\"p1\",\"to\":\"37499000341\",\"msg\":\"are you there\""
                    + ",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "are you there"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            // String.valueOf turns a missing subtitle into "null", which never matches, so the
            // wait keeps going until the header is set.
            until(() -> chat.getString(R.string.online).equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));
            // Leaving the chat here means the header is built again after sign-out instead of only
            // being updated.
            chat.onBackPressed();
        }
        // Reopened after the try block has closed the link, so the peer is already signed out.
        until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "are you there"));
        ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
        until(() -> String.valueOf(chat.getSupportActionBar().getSubtitle()).startsWith(chat.getString(R.string.last_online_today)));
    }
}
