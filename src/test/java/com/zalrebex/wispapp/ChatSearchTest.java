package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.ChatSendTest.shown;
import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * The conversation's search finds a sent text and marks the searched word in it; a word in no
 * message gets the screen's no-results notice.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatSearchTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void searchFindsSentText() throws Exception {
        backend.account("37499000361", "secret");
        backend.account("37499000362", "peer-secret");
        StartApp.connect("37499000361");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000362", "password", "peer-secret");
            peer.await(101);

            Activity home = StartApp.launch();
            // written two seconds before the reply: the app moves a received time on by the server's
            // offset, 900 ms more than the clocks differ, and a reply older than the chat's newest
            // text isn't added to the open list
            peer.link.send("op", "msg", "body", "{\"msgId\":\"m1\",\"to\":\"37499000361\",\"msg\":\"where are the keys\""
                    + ",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + (System.currentTimeMillis() - 2000) + "}");
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "where are the keys"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            View list = chat.findViewById(R.id.conversationLinear2);
            EditText input = chat.findViewById(R.id.message_input);
            input.setText("under the blue mat");
            ChatSendTest.send(chat);
            peer.await(301);
            until(() -> shown(list, "under the blue mat") != null);

            find(chat.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.conversation_search).expandActionView();
            find(chat.getWindow().getDecorView(), SearchView.class).setQuery("blue", true);
            until(() -> highlighted(shown(list, "under the blue mat")).equals("blue"));
            StartApp.runFor(chat, Duration.ofSeconds(1));
            assertEquals(0, ShadowToast.shownToastCount());

            // a word in no message: the screen says there are no results
            find(chat.getWindow().getDecorView(), SearchView.class).setQuery("green", true);
            until(() -> ShadowToast.getLatestToast() != null && chat.getString(R.string.no_results).equals(
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text)).getText().toString()));
        }
    }

    /** The part of the row's text marked in colour, or "". */
    private static String highlighted(TextView row) {
        if (row == null || !(row.getText() instanceof Spanned)) {
            return "";
        }
        Spanned text = (Spanned) row.getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
        }
        return "";
    }
}
