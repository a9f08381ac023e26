/*
 * Places an outgoing audio call from the app's signed-in account to a second account that talks to
 * the signalling server over its own SignalLink, and follows the call through the frames that
 * account receives. The order matters: the peer's login must be answered (101) before the session
 * starts the call, the peer accepts under the call id it was invited with, and the app hangs up
 * only once the session reports IN_CALL.
 */
package com.zalrebex.wispapp;

import com.zalrebex.zangi.core.media.MediaHandler;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession.CallState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;

/**
 * A call from the app, signed in through the native-library stand-in, reaches a second user of the
 * signalling stand-in, who answers; the app hangs up and the other side is told.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallSignallingTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void callInviteIsAnsweredAndHungUp() throws Exception {
        backend.account("37499000311", "secret");
        backend.account("37499000312", "peer-secret");
        StartApp.connect("37499000311");
        // The peer's link is closed by try-with-resources even when an assertion fails part-way.
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000312", "password", "peer-secret");
            peer.await(101);

            AvSession session = AvSession.createOutgoingSession(MediaHandler.Audio, "37499000312", 0);
            session.startCall(0);

            String callId = (String) peer.await(122).get("callId");
            // The invite's id must equal the session's own id, so the later accept and hang-up
            // both refer to this call.
            assertEquals(session.getSessionId(), callId);
            peer.link.send("op", "accept", "callId", callId);
            until(() -> session.getState() == CallState.IN_CALL);
            session.hangUp();
            assertEquals(callId, peer.await(127).get("callId"));
        }
    }
}
