/*
 * Sets a group's avatar from the group info screen and checks the upload and the members' notices,
 * using GroupCreateTest's sign-in, peer and group helpers. The two screens the flow starts for a
 * result, the app's gallery and then the cropper, are each built by hand from the captured intent,
 * with their results fed back to the info screen in that order. The test then runs transfers until
 * the avatar is in storage and the room's last message is CHANGE_ROOM_AVATAR, and reads one notice
 * from each member's link.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.widget.GridView;

import com.soundcloud.android.crop.CropImageActivity;
import com.zalrebex.wispapp.screens.GroupMembersActivity;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;

import static com.zalrebex.wispapp.GroupCreateTest.*;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's avatar set on its info screen: a photo chosen in the app's gallery is cropped square,
 * saved with the confirm button, uploaded to the file storage under the group, and both members
 * are told the avatar changed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupAvatarTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void croppedAvatarIsUploadedAndMembersAreTold() throws Exception {
        Activity home = signInAll(backend);
        WispEngine engine = WispEngine.getInstance();
        File picture = GallerySendTest.phoneWithPicture("group.jpg");
        DeviceGallery.install();
        DeviceGallery.add(picture.getPath());
        // Both other members log in on their own links before the group is created, so the group's
        // notices queue for them.
        try (SignalLink.Queued bob = peer(BOB); SignalLink.Queued carol = peer(CAROL)) {
            ChatConversation group = create(engine, newGroup(home), "Hikers");
            String room = group.getConversationJid();

            GroupMembersActivity info = groupInfo(home, "Hikers");
            confirm(info);
            StartApp.tap(info.findViewById(R.id.edit_photo));
            // Clicks the second item of the latest alert dialog, which starts the app's gallery
            // for a result.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
            // Robolectric does not start activities itself, so the gallery is built from the
            // captured intent and its result is passed back to the info screen by hand; the
            // cropper gets the same treatment.
            ZangiFileGalleryActivity gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, pick.intent).setup().get();
            // Waits for the grid to list the single picture, then clicks position 0 inside the
            // condition, once the adapter is filled.
            until(() -> {
                GridView grid = ChatSendTest.find(gallery.getWindow().getDecorView(), GridView.class);
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                        && grid.performItemClick(null, 0, 0);
            });
            shadowOf(info).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

            ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
            // Tapping done makes the cropper finish; its result code and intent are then delivered
            // to the info screen.
            until(() -> StartApp.tap(cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done)) && cropper.isFinishing());
            shadowOf(info).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
            // The second confirm saves the new avatar.
            confirm(info);

            // A group avatar's key is built from the room's jid rather than a sender: the prefix,
            // the room, then profile/avatar.
            String key = "wispapp/wispappgroupfiletransfer/" + room + "/profile/avatar";
            // the members are told once the upload is done, while the app's transfers run
            until(() -> GallerySendTest.runTransfers() && backend.s3().object("whitel", key) != null
                    && engine.getStorageService().getLastMessage(room) != null
                    && engine.getStorageService().getLastMessage(room).getMsgType() == ZangiMessage.MessageType.CHANGE_ROOM_AVATAR);
            for (SignalLink.Queued member : new SignalLink.Queued[] {bob, carol}) {
                // Each member's next 301 is the notice, sent from ME, a slash and the room jid.
                Map<?, ?> notice = json(member.await(301));
                assertEquals("CHANGE_ROOM_AVATAR", notice.get("msgType"));
                assertEquals(ME + "/" + room, notice.get("from"));
            }
            assertTrue(backend.s3().object("whitel", key).length > 0);
        }
    }
}
