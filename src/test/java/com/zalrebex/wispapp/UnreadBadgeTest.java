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
 * The launcher badge follows unread messages alone: two texts from a second user, with no call,
 * set it to two.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnreadBadgeTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void badgeCountsUnreadMessages() throws Exception {
        backend.account("37499000451", "secret");
        backend.account("37499000452", "peer-secret");
        StartApp.connect("37499000451");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000452", "password", "peer-secret");
            peer.await(101);
            for (String text : new String[] {"are you there?", "call me"}) {
                ZangiMessage message = new ZangiMessage();
                message.setMsgId("m-" + text.length());
                message.setTo("37499000451");
                message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                message.setMsg(text);
                message.setTime(System.currentTimeMillis());
                peer.link.send("op", "msg", "body", new ObjectMapper().writeValueAsString(message));
            }
            until(() -> ShortcutBadger.count() == 2);
        }
    }
}
