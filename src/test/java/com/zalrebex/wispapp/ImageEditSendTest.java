/*
 * Signs in one user, puts a picture in the device gallery, and opens a chat with a second user who
 * is signed in to the signalling server on a raw link. The photo is ticked in the chat's gallery
 * panel, and the edit button starts the editor for a result. The test builds that editor itself
 * from the recorded intent, because Robolectric records started activities instead of launching
 * them. After the photo is turned and sent, the test checks the uploaded object's size and the
 * message the peer receives.
 */
package com.zalrebex.wispapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.wispapp.screens.sms.gallery.imageedit.CropImageView;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.time.Duration;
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
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo ticked in the chat gallery opens the image editor with its edit button; turned there
 * and sent, the second user gets the turned picture.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImageEditSendTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void photoTurnedInTheEditorReachesPeerTurned() throws Exception {
        backend.account("37499000361", "secret");
        backend.account("37499000362", "peer-secret");
        StartApp.connect("37499000361");
        File picture = phoneWithPicture("edit.jpg");
        DeviceGallery.install();
        DeviceGallery.add(picture.getPath());
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000362", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000362", "+37499000362");

            StartApp.tap(chat.findViewById(R.id.gallery_btn));
            until(() -> {
                // The gallery panel may not exist yet, so the lookup runs inside until; the tick
                // happens only when exactly one photo row is shown.
                RecyclerView photos = find(chat.findViewById(R.id.chat_fragment_container), RecyclerView.class, R.id.recycler_view);
                return photos != null && photos.getChildCount() == 1 && StartApp.tap(photos.getChildAt(0));
            });
            // Running the chat for 300 ms lets the tick take effect before the edit button is
            // tapped.
            StartApp.runFor(chat, Duration.ofMillis(300));
            StartApp.tap(chat.findViewById(R.id.edit_floating_btn));
            Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
            ZangiImageEditActivity editor = Robolectric.buildActivity(ZangiImageEditActivity.class, edit).setup().get();

            // the 64x48 photo turned a quarter is 48x64
            StartApp.tap(editor.findViewById(R.id.rotate_button));
            until(() -> {
                // Editor pages are tagged VIEW_PAGE plus their index, so page 0 holds the one
                // photo; its bitmap is read until its width becomes 48.
                View page = editor.getMyViewPager().findViewWithTag(ZangiImageEditActivity.VIEW_PAGE + 0);
                Bitmap shown = page == null ? null : ((CropImageView) page.findViewById(R.id.image_view)).getBitmap();
                return shown != null && shown.getWidth() == 48;
            });
            StartApp.tap(editor.findViewById(R.id.send_button));
            assertEquals(true, editor.isFinishing());

            ZangiMessage sent = uploaded(backend, "37499000361", "37499000362", ZangiMessage.MessageType.IMAGE);
            // The stored upload is decoded, so the test checks that the turned size is what was
            // sent and not only what the editor showed.
            byte[] stored = backend.s3().object("whitel", key("37499000361", sent));
            Bitmap got = BitmapFactory.decodeByteArray(stored, 0, stored.length);
            assertEquals(48, got.getWidth());
            assertEquals(64, got.getHeight());
            Map<?, ?> received = received(peer, sent);
            assertEquals("IMAGE", received.get("msgType"));
        }
    }
}
