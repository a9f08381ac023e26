/*
 * Forwards a received text from one chat into another through the message menu and the forward
 * screen, with two extra accounts on their own links. The other account writes first, so its chat
 * is in the list before the peer's text arrives. The peer's row opens the conversation, and the
 * row's menu opens the forward screen. The target is the other account's chat, found by its last
 * text.
 */
package com.zalrebex.wispapp;

import android.app.Activity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatActionsTest.choose;
import static com.zalrebex.wispapp.ChatSendTest.shown;
import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * A received text's menu forwards it: the forward screen lists the chats, and the chat picked
 * there gets the text from the user.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatForwardTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void receivedTextForwardsToAnotherChat() throws Exception {
        backend.account("37499000351", "secret");
        backend.account("37499000352", "peer-secret");
        backend.account("37499000353", "other-secret");
        StartApp.connect("37499000351");
        // Both links are closed by try-with-resources, in reverse order, even when an assertion
        // fails.
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223);
             SignalLink.Queued other = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000352", "password", "peer-secret");
            peer.await(101);
            other.link.send("op", "login", "user", "37499000353", "password", "other-secret");
            other.await(101);

            Activity home = StartApp.launch();
            send(other, "c1", "hello from the other");
            // Waiting for this row keeps the other account's text ahead of the peer's.
            until(() -> shown(home.findViewById(R.id.tab_sms_recycler_view), "hello from the other") != null);
            send(peer, "b1", "worth passing on");
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "worth passing on"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            // Tapping the text's row inside the conversation opens its menu for choose.
            until(() -> tap(chat.findViewById(R.id.conversationLinear2), "worth passing on"));
            choose(chat.getString(R.string.forward_title));

            Activity forward = StartApp.runFor(chat, Duration.ofSeconds(1));
            // The forward screen's chats are searched through its whole window, and the other
            // account's chat is picked by its last text.
            until(() -> tap(forward.getWindow().getDecorView(), "hello from the other"));
            StartApp.runFor(forward, Duration.ofSeconds(1));
            Map<?, ?> received = new ObjectMapper().readValue((String) other.await(301).get("msg"), Map.class);
            assertEquals("worth passing on", received.get("msg"));
            // The forwarded copy comes from the app's user, not from the peer who wrote it.
            assertEquals("37499000351", received.get("from"));
        }
    }

    /**
     * The id and text go into the JSON body as they are, timed with the current clock.
     */
    private static void send(SignalLink.Queued from, String id, String text) {
        from.link.send("op", "msg", "body", "{\"msgId\":\"" + id + "\",\"to\":\"37499000351\",\"msg\":\"" + text
                + "\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
    }
}
