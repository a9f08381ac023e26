/*
 * Leaves the account one unread chat message and one call that was hung up before being answered,
 * then checks that the launcher badge counts both. The peer logs in over its own signalling link
 * and sends each of them. The message must be stored before the call starts, so that the final
 * count can only reach 2 with both included.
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

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;
import me.leolin.shortcutbadger.ShortcutBadger;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;

/**
 * The launcher badge counts what a second user left: an unread message and a call hung up before
 * it was answered, which the missed call notification sets it to.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LauncherBadgeTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void badgeCountsUnreadMessagesAndMissedCalls() throws Exception {
        backend.account("37499000441", "secret");
        backend.account("37499000442", "peer-secret");
        WispEngine engine = StartApp.connect("37499000441");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000442", "password", "peer-secret");
            peer.await(101);
            ZangiMessage message = new ZangiMessage();
            message.setMsgId("m-441");
            message.setTo("37499000441");
            message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
            message.setMsg("are you there?");
            message.setTime(System.currentTimeMillis());
            // The message is sent as Jackson's JSON for the model object, with only the id,
            // recipient, type, text and time set.
            peer.link.send("op", "msg", "body", new ObjectMapper().writeValueAsString(message));
            // Waiting for the stored message keeps it from racing the call below.
            until(() -> engine.getStorageService().getMessage("m-441") != null);

            // The call is hung up without being accepted, so the app records it as missed.
            peer.link.send("op", "call", "to", "37499000441", "callId", "c-441", "video", "audio");
            peer.await(124);
            peer.link.send("op", "hangup", "callId", "c-441");
            // One unread message plus one missed call makes the expected count of 2.
            until(() -> ShortcutBadger.count() == 2);
        }
    }
}
