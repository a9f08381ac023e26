package com.zalrebex.wispapp;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.GallerySendTest.openChat;
import static com.zalrebex.wispapp.GallerySendTest.phoneWithPicture;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A photo the gallery still lists but whose file is gone can't be read: the app sends nothing for
 * it (no message, nothing stored), and the chat goes on: the next text is the first thing the peer gets.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnreadablePictureTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void photoWhoseFileIsGoneSendsNothing() throws Exception {
        backend.account("37499000351", "secret");
        backend.account("37499000352", "peer-secret");
        StartApp.connect("37499000351");
        File picture = phoneWithPicture("gone.jpg");
        DeviceGallery.install();
        DeviceGallery.add(picture.getPath());
        assertTrue(picture.delete());
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000352", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000352", "+37499000352");

            StartApp.tap(chat.findViewById(R.id.gallery_btn));
            until(() -> {
                RecyclerView photos = find(chat.findViewById(R.id.chat_fragment_container), RecyclerView.class, R.id.recycler_view);
                return photos != null && photos.getChildCount() == 1 && StartApp.tap(photos.getChildAt(0));
            });
            ChatSendTest.send(chat);
            until(() -> WispEngine.getInstance().getStorageService().getMessagesByChatId("37499000352").isEmpty());

            chat.getChatFragment().hideBottomViews(true);
            ((EditText) chat.findViewById(R.id.message_input)).setText("after the picture");
            ChatSendTest.send(chat);
            Map<?, ?> first = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            assertEquals("after the picture", first.get("msg"));
            assertTrue(WispEngine.getInstance().getStorageService().getFileMessages("37499000352", false).isEmpty());
        }
    }
}
