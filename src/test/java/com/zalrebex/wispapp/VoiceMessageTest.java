package com.zalrebex.wispapp;

import android.Manifest;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.GallerySendTest.key;
import static com.zalrebex.wispapp.GallerySendTest.openChat;
import static com.zalrebex.wispapp.GallerySendTest.received;
import static com.zalrebex.wispapp.GallerySendTest.uploaded;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In a chat the microphone button, held, records a voice message and sends it on release: it goes
 * up to the file storage and the second user gets it; its row plays it back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = Microphone.class)
public class VoiceMessageTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void heldMicrophoneRecordsSendsAndPlaysBack() throws Exception {
        backend.account("37499000371", "secret");
        backend.account("37499000372", "peer-secret");
        StartApp.connect("37499000371");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000372", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000372", "+37499000372");

            View microphone = chat.findViewById(R.id.send_voice);
            microphone.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
            until(() -> WispEngine.getInstance().getLocalStorage().getRecorder() != null);
            Thread.sleep(1500);
            microphone.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

            ZangiMessage sent = uploaded(backend, "37499000371", "37499000372", ZangiMessage.MessageType.VOICE);
            assertArrayEquals(Files.readAllBytes(new File(sent.getExtra()).toPath()), backend.s3().object("whitel", key("37499000371", sent)));
            Map<?, ?> got = received(peer, sent);
            assertEquals("VOICE", got.get("msgType"));
            // the message's text is the length in seconds
            assertEquals(sent.getMsg(), got.get("msg"));
            assertTrue(Integer.parseInt(sent.getMsg()) >= 1);

            // the row's play button plays the recording: its bar moves
            until(() -> find(chat.findViewById(R.id.conversationLinear2), View.class, R.id.outgoing_voice_play_button) != null);
            StartApp.tap(find(chat.findViewById(R.id.conversationLinear2), View.class, R.id.outgoing_voice_play_button));
            SeekBar bar = find(chat.findViewById(R.id.conversationLinear2), SeekBar.class, R.id.player_seek_bar);
            until(() -> {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                return bar.getProgress() > 0;
            });
        }
    }
}
