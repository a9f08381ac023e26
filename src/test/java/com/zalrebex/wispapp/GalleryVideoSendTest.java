/*
 * Sends a video from the chat gallery to a second user, reusing GallerySendTest's phone setup,
 * chat opening, upload and receive helpers. The clip file holds a few plain bytes, and
 * Robolectric's MediaMetadataRetriever shadow supplies its size, duration, type and frames, so the
 * app can read it as a video. The test checks that the stored object equals the clip's bytes and
 * that the peer gets a VIDEO message from the sender.
 */
package com.zalrebex.wispapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.GallerySendTest.key;
import static com.zalrebex.wispapp.GallerySendTest.openChat;
import static com.zalrebex.wispapp.GallerySendTest.phoneWithPicture;
import static com.zalrebex.wispapp.GallerySendTest.received;
import static com.zalrebex.wispapp.GallerySendTest.uploaded;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * A video tapped in the chat gallery is sent with the send button: its first frame goes as the
 * thumbnail, the video up to the file storage, and the second user gets the video message.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GalleryVideoSendTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void videoPickedInTheChatGalleryReachesPeerAndStorage() throws Exception {
        backend.account("37499000381", "secret");
        backend.account("37499000382", "peer-secret");
        StartApp.connect("37499000381");
        // Used here for the permissions and free space; the picture it writes is not added to the
        // device gallery.
        phoneWithPicture("unused.jpg");
        // the phone's video: its file, and the frames and size its decoder (Robolectric's retriever) gives
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // These bytes are not a real video: the decoder's answers come from the metadata and
        // frames registered below, and these bytes are what storage must end up holding.
        Files.write(video.toPath(), "ftypmp42 a clip".getBytes("UTF-8"));
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // Robolectric's retriever answers per data source path, so each key is registered for the
        // video's path: 64 by 48, 2000 ms, video/mp4.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        // The shadow gives a frame only for a time registered for it, so the same green frame is
        // set at -1, 0 and 1000000 microseconds; -1 is the time getFrameAtTime() uses when called
        // without one.
        for (long us : new long[] {-1, 0, 1000000}) {
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), us, frame);
        }
        DeviceGallery.install();
        // Added as a video, so the chat gallery shows it as its single item.
        DeviceGallery.addVideo(video.getPath());
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000382", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000382", "+37499000382");

            StartApp.tap(chat.findViewById(R.id.gallery_btn));
            // Waits for the gallery's RecyclerView to hold one child, then taps it inside the
            // condition.
            until(() -> {
                RecyclerView items = find(chat.findViewById(R.id.chat_fragment_container), RecyclerView.class, R.id.recycler_view);
                return items != null && items.getChildCount() == 1 && StartApp.tap(items.getChildAt(0));
            });
            ChatSendTest.send(chat);

            // Waits for the outgoing VIDEO message once its object is in storage; the object must
            // equal the clip file's bytes.
            ZangiMessage sent = uploaded(backend, "37499000381", "37499000382", ZangiMessage.MessageType.VIDEO);
            assertArrayEquals(Files.readAllBytes(video.toPath()), backend.s3().object("whitel", key("37499000381", sent)));
            // Earlier messages on the peer's link, such as the thumbnail, are skipped until the
            // video's id.
            Map<?, ?> received = received(peer, sent);
            assertEquals("37499000381", received.get("from"));
            assertEquals("VIDEO", received.get("msgType"));
        }
    }
}
