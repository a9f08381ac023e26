/*
 * Receives texts from a second account over raw signalling and follows them from the chats tab
 * into the open conversation. Each step waits for the screen to show the result of the frame sent
 * before it. This keeps the typing notice and the later texts arriving while the conversation is
 * open.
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

import static com.zalrebex.wispapp.ChatSendTest.shown;
import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;

/**
 * A text from a second user shows in the chats tab; tapping it opens the conversation, where the
 * peer's typing shows in the header and the peer's next text shows in the open conversation, as does
 * one written before every text the list holds.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatReceiveTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void peerTextOpensFromTheListAndTypingAndNextTextShow() throws Exception {
        backend.account("37499000331", "secret");
        backend.account("37499000332", "peer-secret");
        StartApp.connect("37499000331");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000332", "password", "peer-secret");
            peer.await(101);

            Activity home = StartApp.launch();
            send(peer, "m1", "hi from the peer");
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "hi from the peer"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            // The first text must be in the open conversation before the next frames are sent.
            until(() -> shown(chat.findViewById(R.id.conversationLinear2), "hi from the peer") != null);

            // A typing frame for the app's account, with on set to true.
            peer.link.send("op", "typing", "body", "{\"from\":\"37499000331\"}", "on", true);
            // String.valueOf turns a missing subtitle into "null", so the check is false rather
            // than throwing until the notice shows.
            until(() -> chat.getString(R.string.typing).equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));

            send(peer, "m2", "and a second one");
            until(() -> shown(chat.findViewById(R.id.conversationLinear2), "and a second one") != null);

            // Timed an hour back, this text is older than both texts already listed, yet it must
            // still show.
            send(peer, "m3", "written an hour ago", System.currentTimeMillis() - 3600000);
            until(() -> shown(chat.findViewById(R.id.conversationLinear2), "written an hour ago") != null);
        }
    }

    /**
     * Sends to the app's account, timed with the current clock.
     */
    private static void send(SignalLink.Queued peer, String id, String text) {
        send(peer, id, text, System.currentTimeMillis());
    }

    /**
     * The text goes into the JSON body as it is, and time sets the message's time field.
     */
    private static void send(SignalLink.Queued peer, String id, String text, long time) {
        peer.link.send("op", "msg", "body", "{\"msgId\":\"" + id + "\",\"to\":\"37499000331\",\"msg\":\"" + text
                + "\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + time + "}");
    }
}
