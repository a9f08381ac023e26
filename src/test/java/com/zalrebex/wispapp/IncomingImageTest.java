/*
 * Sends a picture message from a second account, then waits until the open chat has downloaded the
 * file and drawn it. The picture's bytes are put in the backend's file storage under the message
 * id, and then the peer sends a message with that id. A polling loop drives the transfers and the
 * main looper until the row shows a bitmap and the stored file has its full size. The downloaded
 * file is then compared with the original byte for byte.
 */
package com.zalrebex.wispapp;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.GallerySendTest.openChat;
import static com.zalrebex.wispapp.GallerySendTest.phoneWithPicture;
import static com.zalrebex.wispapp.GallerySendTest.runTransfers;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertArrayEquals;

/**
 * A picture from a second user, whose file the peer put in the file storage: the open chat
 * downloads it and its row shows the picture.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IncomingImageTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void peerPictureIsDownloadedAndShownInTheChat() throws Exception {
        backend.account("37499000361", "secret");
        backend.account("37499000362", "peer-secret");
        StartApp.connect("37499000361");
        File picture = phoneWithPicture("peer.jpg");
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // After the bytes are read, the phone's own copy is removed, so the only file the app can
        // hold is the one it downloads.
        picture.delete();
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000362", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000362", "+37499000362");

            // the peer's upload, then its message
            backend.s3().put("whitel", "wispapp/wispappfiletransfer/37499000362/p1", bytes);
            // The message is an image with an empty text, and its fileSize is the exact byte count
            // that the loop below waits to see on disk.
            peer.link.send("op", "msg", "body", "{\"msgId\":\"p1\",\"to\":\"37499000361\",\"msg\":\"\",\"msgType\":\"IMAGE\""
                    + ",\"type\":\"chat\",\"fileSize\":" + bytes.length + ",\"time\":" + System.currentTimeMillis() + "}");

            until(() -> {
                // Neither the download nor the row update happens unless the test drives them, so
                // each poll runs the pending transfers and then idles the main looper.
                runTransfers();
                ShadowLooper.idleMainLooper();
                // Until the message row exists, the search gives null, and the poll then just
                // reports not ready yet.
                ImageView image = find(chat.findViewById(R.id.conversationLinear2), ImageView.class, R.id.file_incoming_image);
                // the loader fades from the placeholder to the picture
                Drawable shown = image == null ? null : image.getDrawable();
                if (shown instanceof TransitionDrawable) {
                    // Layer 1 of the transition is the picture the loader fades to; layer 0 is the
                    // placeholder.
                    shown = ((TransitionDrawable) shown).getDrawable(1);
                }
                // String.valueOf turns a missing path into the name "null". That names no file, so
                // its length is 0 and the poll keeps waiting instead of failing.
                return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null
                        && new File(String.valueOf(path())).length() == bytes.length;
            });
            String path = path();
            assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        }
    }

    /** Where the app keeps the peer's downloaded picture. */
    private static String path() {
        // Reads the file path that the storage service keeps on the message with id p1.
        return WispEngine.getInstance().getStorageService().getMessage("p1").getFilePath();
    }
}
