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
 * A chat with a number that is not in the address book asks the backend for that user's profile;
 * from then on the chat shows the name the user gave in the profile instead of the number.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PeerProfileNameTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void chatWithUnknownNumberShowsThePeersProfileName() throws Exception {
        backend.account("37499000351", "secret");
        backend.account("37499000352", "peer-secret");
        StartApp.connect("37499000351");
        Activity home = StartApp.launch();
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000352", "password", "peer-secret");
            peer.await(101);
            // the peer names himself in his profile, through the service his app calls
            peer.link.send("op", "http", "id", "1", "url", "https://" + BackendServer.HOST + "/appServices/v2/profileEdit",
                    "body", "{\"fName\":\"Ann\",\"lName\":\"Peer\"}");
            peer.link.send("op", "msg", "body", "{\"msgId\":\"n1\",\"to\":\"37499000351\",\"msg\":\"hello, it is me\""
                    + ",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "hello, it is me"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            until(() -> shown(chat.findViewById(R.id.conversationLinear2), "hello, it is me") != null);
            chat.onBackPressed();
        }
        until(() -> shown(home.findViewById(R.id.tab_sms_recycler_view), "Ann Peer") != null);
    }
}
