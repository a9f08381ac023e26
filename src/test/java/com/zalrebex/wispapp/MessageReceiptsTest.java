/*
 * Drives one text message end to end between the signed-in app and a second account logged in over
 * a raw signalling link. Both accounts are created on the backend rule first, then the app
 * connects, the peer logs in, and the app's messaging service creates the text. The peer reads the
 * relayed JSON and then reports delivered and seen for the message id. After each report the test
 * waits until the app's stored copy of the message shows it.
 */
package com.zalrebex.wispapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * A text from the app, signed in through the native-library stand-in, reaches a second user
 * connected to the signalling stand-in, and comes back delivered and then seen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageReceiptsTest {
    /**
     * JUnit builds a new test instance, and so a new BackendServer, for each test method.
     */
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void textReachesPeerAndComesBackDeliveredAndSeen() throws Exception {
        backend.account("37499000301", "secret");
        backend.account("37499000302", "peer-secret");
        WispEngine engine = StartApp.connect("37499000301");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000302", "password", "peer-secret");
            peer.await(101);

            ZangiMessage sent = engine.getMessagingService().createTextMessage("37499000302", "hello there", false);

            // The relayed message arrives as a JSON string under msg, so it is parsed a second
            // time to read its own msg and from fields.
            Map<?, ?> received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            assertEquals("hello there", received.get("msg"));
            assertEquals("37499000301", received.get("from"));
            // The receipt reuses the id the app assigned in createTextMessage, which is the only
            // link between the sent text and this report.
            peer.link.send("op", "delivered", "body", "{\"msgId\":\"" + sent.getMsgId() + "\",\"to\":\"37499000301\"}");
            // The seen report goes out only after the stored status reaches 2, so the two receipts
            // reach the app in that order.
            until(() -> engine.getStorageService().getMessage(sent.getMsgId()).getMsgStatus() == 2);
            peer.link.send("op", "seen", "body", "{\"msgId\":\"" + sent.getMsgId() + "\",\"from\":\"37499000301\"}");
            until(() -> engine.getStorageService().getMessage(sent.getMsgId()).isSeen());
        }
    }
}
