package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.sms.TakePhotoActivity;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * In a chat the camera button's "take photo" opens the camera; the photo it takes goes up to the
 * file storage and the second user gets the image message.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TakePhotoTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void photoTakenInTheChatReachesPeerAndStorage() throws Exception {
        backend.account("37499000351", "secret");
        backend.account("37499000352", "peer-secret");
        StartApp.connect("37499000351");
        phoneWithPicture("unused.jpg");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000352", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000352", "+37499000352");

            StartApp.tap(chat.findViewById(R.id.take_photo_btn));
            until(() -> chat.getChatFragment().getChildFragmentManager().findFragmentByTag("CAMERA") != null);
            ListView choices = chat.getChatFragment().getChildFragmentManager().findFragmentByTag("CAMERA")
                    .getView().findViewById(R.id.call_type_list);
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
            TakePhotoActivity takePhoto = Robolectric.buildActivity(TakePhotoActivity.class, capture.intent).setup().get();

            // the device's camera writes its photo where it is asked to
            ShadowActivity.IntentForResult camera = shadowOf(takePhoto).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            try (OutputStream out = takePhoto.getContentResolver().openOutputStream(
                    (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(bytes.toByteArray());
            }
            shadowOf(takePhoto).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
            until(takePhoto::isFinishing);
            shadowOf(chat).receiveResult(capture.intent, shadowOf(takePhoto).getResultCode(), shadowOf(takePhoto).getResultIntent());

            ZangiMessage sent = uploaded(backend, "37499000351", "37499000352", ZangiMessage.MessageType.IMAGE);
            assertArrayEquals(bytes.toByteArray(), backend.s3().object("whitel", key("37499000351", sent)));
            Map<?, ?> received = received(peer, sent);
            assertEquals("37499000351", received.get("from"));
            assertEquals("IMAGE", received.get("msgType"));
        }
    }
}
