package com.zalrebex.wispapp;

import android.app.Activity;
import android.widget.TextView;

import com.zalrebex.wispapp.extended.BadgeView;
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

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.ChatSendTest.shown;
import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;

/**
 * Texts from a second user count as unread on their row in the chats tab and on the tab itself;
 * opening the conversation reads them and the counts go.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnreadCountTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void unreadTextsAreCountedUntilTheConversationOpens() throws Exception {
        backend.account("37499000381", "secret");
        backend.account("37499000382", "peer-secret");
        StartApp.connect("37499000381");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000382", "password", "peer-secret");
            peer.await(101);

            Activity home = StartApp.launch();
            send(peer, "u1", "first unread");
            until(() -> shown(home.findViewById(R.id.tab_sms_recycler_view), "first unread") != null);
            send(peer, "u2", "second unread");
            until(() -> "2".equals(text(find(home.findViewById(R.id.tab_sms_recycler_view), TextView.class, R.id.conversation_history_item_badge))));
            until(() -> "2".equals(text(find(home.getWindow().getDecorView(), BadgeView.class))));

            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "second unread"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            until(() -> shown(chat.findViewById(R.id.conversationLinear2), "second unread") != null);
            chat.finish();
            StartApp.runFor(home, Duration.ofSeconds(1));
            until(() -> find(home.findViewById(R.id.tab_sms_recycler_view), TextView.class, R.id.conversation_history_item_badge) == null
                    && find(home.getWindow().getDecorView(), BadgeView.class) == null);
        }
    }

    private static String text(TextView view) {
        return view == null ? null : view.getText().toString();
    }

    private static void send(SignalLink.Queued peer, String id, String text) {
        peer.link.send("op", "msg", "body", "{\"msgId\":\"" + id + "\",\"to\":\"37499000381\",\"msg\":\"" + text
                + "\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
    }
}
