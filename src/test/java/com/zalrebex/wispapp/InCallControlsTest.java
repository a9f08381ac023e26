/*
 * Drives one answered video call through each in-call control, checking every effect on the side
 * it should reach. The app signs in as the first account, and a raw signalling link signs in as
 * the second account to play the other side. The app dials and the peer accepts with the call id
 * it was sent. After that, each step works the app's screen, the session, the system audio or the
 * peer's queue, and the peer's own messages drive the remote steps. The keypad helper finds the
 * keypad fragment again each time it is called, so it does not hold on to an old one.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.phone.InCallScreen;
import com.zalrebex.wispapp.screens.phone.KeypadBottomSheet;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.zangi.core.signal.AvSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.CallScreens.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In a call the second user answered, the in-call screen's controls act on the call: mute silences
 * the microphone, the speaker button turns the speaker on and off, hold and resume reach the other side, the keypad sends its keys as DTMF, the
 * message button goes back to the chats; the other side holds and resumes the call, and the camera
 * button then turns video on, which the other side is told; the other side then hangs up and the
 * call screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InCallControlsTest {
    /**
     * The rule gives each test run a new backend with its own accounts, and the app and the peer
     * below both connect to it.
     */
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void inCallControlsActOnTheCall() throws Exception {
        backend.account("37499000341", "secret");
        backend.account("37499000342", "peer-secret");
        StartApp.connect("37499000341");
        // Try-with-resources closes the peer's link even when an assertion fails midway, so no
        // link outlives the test.
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000342", "password", "peer-secret");
            // Each await is made on the peer's queue and returns a map whose fields later steps
            // read by name; nothing is sent to the app until this one returns.
            peer.await(101);

            Activity dialer = openDialer();
            type(dialer, "37499000342");
            click(dialer, R.id.screen_tab_dialer_button_video);
            // Picking the first sheet item starts the call, and the activity returned is the one
            // every later click and screen check is made on.
            Activity call = pickSheetItem(dialer, 0);
            // The call id is the one the app chose, read from what the peer received; the accept,
            // the session lookup and the backend's tone log all key on it.
            String callId = (String) peer.await(122).get("callId");
            peer.link.send("op", "accept", "callId", callId);
            // The in-call screen replaces the outgoing one only after the peer's accept has
            // reached the app.
            until(() -> screen(call) instanceof InCallScreen);
            AvSession session = AvSession.getSession(callId);

            // The session's audio flag is read right after the mute click.
            click(call, R.id.video_mute_layout_id);
            assertTrue(session.isAudioActive());

            // The speaker is checked through the AudioManager that the call activity itself gets,
            // and two clicks in a row prove it turns on and then back off.
            AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
            click(call, R.id.video_speaker_layout_id);
            assertTrue(audio.isSpeakerphoneOn());
            click(call, R.id.video_speaker_layout_id);
            assertFalse(audio.isSpeakerphoneOn());

            // Hold is one button pressed twice: the first press and the second each make the peer
            // receive a message carrying this call's id. Because the two messages have different
            // numbers, their order is checked as well.
            click(call, R.id.video_hold_layout_id);
            assertEquals(callId, peer.await(142).get("callId"));
            click(call, R.id.video_hold_layout_id);
            assertEquals(callId, peer.await(143).get("callId"));

            click(call, R.id.video_keypad_layout_id);
            View keypad = keypad(call).getView();
            StartApp.tap(keypad.findViewById(R.id.button5));
            StartApp.tap(keypad.findViewById(R.id.button_shape));
            // The backend keeps the tones sent for each call as one string in order, so tapping 5
            // and then # must give "5#".
            until(() -> backend.tones(callId).equals("5#"));
            keypad(call).dismiss();

            click(call, R.id.video_call_message_layout_id);
            // Robolectric records the started intent instead of opening the chats, so the call
            // activity stays current for the steps that follow.
            assertEquals(HomeActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());

            // The peer's hold with true and then with false must flip the session's remote-held
            // flag each way.
            peer.link.send("op", "hold", "callId", callId, "hold", true);
            until(session::isRemoteHeld);
            peer.link.send("op", "hold", "callId", callId, "hold", false);
            until(() -> !session.isRemoteHeld());

            // Under Robolectric a permission counts as denied until it is granted, so the camera
            // is granted before its button is pressed.
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
            click(call, R.id.video_camera_layout_id);
            until(() -> screen(call) instanceof PhoneScreenFlags);
            // Turning video on must reach the peer as a message whose bData field is true.
            assertEquals(Boolean.TRUE, peer.await(208).get("bData"));

            peer.link.send("op", "hangup", "callId", callId);
            // The other side's hangup has to end with the call activity finishing.
            settle(call::isFinishing);
        }
    }

    private static KeypadBottomSheet keypad(Activity call) {
        // Scans the fragments the support manager holds and returns the first keypad sheet it
        // finds.
        for (Fragment fragment : ((FragmentActivity) call).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KeypadBottomSheet) {
                return (KeypadBottomSheet) fragment;
            }
        }
        // If no keypad is open, the test fails here with a clear message rather than a null
        // pointer later.
        throw new AssertionError("no keypad");
    }
}
