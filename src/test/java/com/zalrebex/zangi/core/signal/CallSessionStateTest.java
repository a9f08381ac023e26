/*
 * Robolectric tests of how an audio session for an incoming call turns its state changes into the
 * type of recent call it records. setUp installs the native library, loads the application and
 * engine, then creates a session for call id call-1. tearDown removes it again, so the next test
 * does not find an earlier test's session under that id.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.wispapp.StartApp;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.signal.CallSession.CallState;
import com.zalrebex.zangi.core.wrapper.NativeCall;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Drives an incoming session the way the signalling callbacks do (RtmpConnectionManager's event
 * listener): created on INCOMING, then moved by setState.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CallSessionStateTest {
    private AvSession session;

    @Before
    public void setUp() throws Exception {
        StartApp.installNativeLibrary();
        RuntimeEnvironment.getApplication();
        WispEngine.getInstance();
        // The session is registered under the call's id, which is how getSession("call-1") finds
        // it in the first test.
        session = AvSession.createIncomingSession(new NativeCall("call-1"), RtmpMediaType.rtmp_media_audio, "37491234567", "37499000001");
    }

    @After
    public void tearDown() {
        AvSession.removeSession(session);
    }

    @Test
    public void answeredCallIsRecordedAsIncomingAndEnds() {
        assertSame(session, AvSession.getSession("call-1"));
        assertEquals(CallState.INCOMING, session.getState());

        // Reaching IN_CALL makes the session active and records its call as INCOMING.
        session.setState(CallState.IN_CALL);
        assertTrue(session.isActive());
        assertEquals(RecentType.INCOMING, session.getRecentCall().getType());

        session.setState(CallState.TERMINATED);
        assertFalse(session.isActive());
        assertFalse(AvSession.hasActiveSession());
        // After an answered call ends, its type stays INCOMING rather than becoming MISSED.
        assertEquals(RecentType.INCOMING, session.getRecentCall().getType());
    }

    @Test
    public void unansweredIncomingCallIsRecordedAsMissed() {
        // Going from INCOMING straight to TERMINATED, never IN_CALL, records the call as MISSED.
        session.setState(CallState.TERMINATED);
        assertEquals(RecentType.MISSED, session.getRecentCall().getType());
    }
}
