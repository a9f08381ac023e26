package com.zalrebex.wispapp;

import android.app.Activity;
import android.media.ToneGenerator;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.phone.InCallScreen;
import com.zalrebex.wispapp.screens.phone.OutgoingCallScreen;
import com.zalrebex.wispapp.screens.phone.ScreenDialerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToneGenerator;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.CallScreens.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From home's recents tab the dial pad opens; digits typed play their DTMF tones and delete takes
 * the last one off; call asks the kind of call, and an audio call opens the call screen while the
 * second user gets the invite; the answer brings the in-call screen, and hanging up there closes
 * the call at the other side.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DialAndCallTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void dialedNumberIsCalledAnsweredAndHungUp() throws Exception {
        backend.account("37499000321", "secret");
        backend.account("37499000322", "peer-secret");
        StartApp.connect("37499000321");
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000322", "password", "peer-secret");
            peer.await(101);

            Activity dialer = openDialer();
            assertTrue(dialer instanceof ScreenDialerActivity);
            EditText field = dialer.findViewById(R.id.screen_tab_dialer_editText_number);
            type(dialer, "374990003225");
            assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(11).type());
            click(dialer, R.id.screen_tab_dialer_button_del_layout);
            assertEquals("37499000322", field.getText().toString());

            click(dialer, R.id.screen_tab_dialer_button_video);
            Activity call = pickSheetItem(dialer, 0);
            assertTrue(call instanceof CallingFragmentActivity);
            assertTrue(screen(call) instanceof OutgoingCallScreen);
            String callId = (String) peer.await(122).get("callId");

            peer.link.send("op", "accept", "callId", callId);
            until(() -> screen(call) instanceof InCallScreen);
            click(call, R.id.view_call_trying_imageButton_hang);
            assertEquals(callId, peer.await(127).get("callId"));
        }
    }
}
