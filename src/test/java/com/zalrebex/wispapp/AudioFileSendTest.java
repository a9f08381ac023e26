/*
 * Signs in the first account, writes a small MP3 file to external storage and registers it as
 * music, and signs the second account in over a raw signal link. The chat's file button opens a
 * choice list whose row 1 leads to a music screen; tapping its only song must send a FILE message.
 * The checks then compare the stored object's bytes with the file and read the peer's copy of the
 * message.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.GallerySendTest.key;
import static com.zalrebex.wispapp.GallerySendTest.openChat;
import static com.zalrebex.wispapp.GallerySendTest.phoneWithPicture;
import static com.zalrebex.wispapp.GallerySendTest.received;
import static com.zalrebex.wispapp.GallerySendTest.uploaded;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The chat's file button's audio choice lists the phone's music; a tapped song goes up to the
 * file storage and the second user gets the file message.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AudioFileSendTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void songPickedInTheChatReachesPeerAndStorage() throws Exception {
        backend.account("37499000371", "secret");
        backend.account("37499000372", "peer-secret");
        StartApp.connect("37499000371");
        phoneWithPicture("unused.jpg");
        File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        // These bytes are what the storage object must equal at the end.
        Files.write(song.toPath(), "ID3 a song".getBytes("UTF-8"));
        DeviceGallery.install();
        DeviceGallery.addMusic(song.getPath());
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000372", "password", "peer-secret");
            // Waits for the server's 101 on the peer's link before the chat opens.
            peer.await(101);
            ConversationActivity chat = openChat("99000372", "+37499000372");

            StartApp.tap(chat.findViewById(R.id.transfer_functional));
            // The choice list lives in a child fragment that appears only after the tap, so its
            // view is looked up once the fragment exists.
            until(() -> chat.getChatFragment().getChildFragmentManager().findFragmentByTag("FILE_TRANSFER") != null);
            ListView choices = chat.getChatFragment().getChildFragmentManager().findFragmentByTag("FILE_TRANSFER")
                    .getView().findViewById(R.id.call_type_list);
            // Row 1 of the choice list is the audio choice; clicking it starts the music screen
            // that runFor then brings up.
            choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
            Activity music = StartApp.runFor(chat, Duration.ofSeconds(1));
            // Retries until the list holds exactly the one song and the click reached a listener,
            // since performItemClick returns false when no item click listener is set.
            until(() -> {
                ListView songs = music.findViewById(R.id.audio_file_list);
                return songs != null && songs.getAdapter() != null && songs.getAdapter().getCount() == 1
                        && songs.performItemClick(songs.getAdapter().getView(0, null, songs), 0, 0);
            });

            // The sent FILE message gives the storage key; the object in bucket "whitel" under
            // that key must hold the song's bytes unchanged.
            ZangiMessage sent = uploaded(backend, "37499000371", "37499000372", ZangiMessage.MessageType.FILE);
            assertArrayEquals(Files.readAllBytes(song.toPath()), backend.s3().object("whitel", key("37499000371", sent)));
            // The peer's copy carries the file's name, not its path.
            Map<?, ?> received = received(peer, sent);
            assertEquals("FILE", received.get("msgType"));
            assertEquals("song.mp3", received.get("msg"));
        }
    }
}
