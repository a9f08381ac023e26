/*
 * Sets up the contacts backend and an address-book entry. A peer then logs into the signalling
 * service over a raw link and sends two messages: an image, whose bytes are first put in the
 * backend's S3 store, and a text. Once both messages are stored and the image's status is 2, the
 * test opens the contact's info from the contacts tab and follows the shared media row into
 * SharedMediaFragmentActivity. The grid and the links list fill after the activity starts, so each
 * tab is checked by polling the pager's views.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.zalrebex.wispapp.screens.SharedMediaFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.GallerySendTest.phoneWithPicture;
import static com.zalrebex.wispapp.GallerySendTest.runTransfers;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A contact's info opens the media shared in the chat with it: the picture the contact sent shows
 * on the media tab, the link it sent on the links tab, under its site.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SharedMediaTest {
    /**
     * This number is used for the backend account, the address-book entry and the peer's login.
     */
    private static final String ANNA = "37499000392";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void contactInfoOpensSharedPictureAndLink() throws Exception {
        ContactsStart.backend(backend, ANNA);
        AddressBook.add("Anna Friend", "+" + ANNA);
        // The picture's bytes are reused as the uploaded object, so the fileSize sent matches what
        // is stored.
        File picture = phoneWithPicture("anna.jpg");
        byte[] bytes = Files.readAllBytes(picture.toPath());
        Activity home = ContactsStart.contactsTab();
        try (SignalLink.Queued anna = SignalLink.open(SignalServer.HOST, 5223)) {
            anna.link.send("op", "login", "user", ANNA, "password", "secret");
            anna.await(101);
            // The object is stored under a key ending in the sender's number and a1, before the
            // message that names a1 is sent.
            backend.s3().put("whitel", "wispapp/wispappfiletransfer/" + ANNA + "/a1", bytes);
            // The image message has empty text and the byte length as fileSize; the text message
            // below sends size 0.
            send(anna, "a1", "", "IMAGE", bytes.length);
            send(anna, "a2", "look at https://example.org/trail", "TXT", 0);
            // runTransfers is called in every poll, so pending transfers keep being driven while
            // waiting; the later checks run only once it returns true.
            until(() -> runTransfers() && WispEngine.getInstance().getStorageService().getMessage("a1") != null
                    && WispEngine.getInstance().getStorageService().getMessage("a1").getMsgStatus() == 2
                    && WispEngine.getInstance().getStorageService().getMessage("a2") != null);

            // the contact's row in the contacts tab opens its info
            until(() -> ChatSendTest.tap(home.findViewById(R.id.rv_contacts), "Anna Friend"));
            // runFor runs the app from home for two seconds and returns the activity shown by
            // then, the contact's info.
            Activity info = StartApp.runFor(home, java.time.Duration.ofSeconds(2));
            until(() -> info.findViewById(R.id.shared_media_holder) != null && info.findViewById(R.id.shared_media_holder).isShown());
            StartApp.tap(info.findViewById(R.id.shared_media_holder));
            // The intent is read from the info activity's shadow, so only screens started by that
            // activity count.
            Intent opened = shadowOf(info).getNextStartedActivity();
            assertEquals(SharedMediaFragmentActivity.class.getName(), opened.getComponent().getClassName());
            Activity shared = Robolectric.buildActivity(SharedMediaFragmentActivity.class, opened).setup().get();

            // The grid sits inside a pager page, so it is searched for under the pager; a count of
            // one means the single image.
            until(() -> {
                GridView media = find(shared.findViewById(R.id.pager), GridView.class, R.id.items_tumbnails_grid);
                return media != null && media.getAdapter() != null && media.getAdapter().getCount() == 1;
            });
            ((TabLayout) shared.findViewById(R.id.tab_layout)).getTabAt(2).select();
            until(() -> {
                RecyclerView links = find(shared.findViewById(R.id.pager), RecyclerView.class, R.id.recycler_view);
                return links != null && links.getAdapter().getItemCount() == 1
                        && StartApp.visibleTexts(shared).contains("example.org");
            });
        }
    }

    /**
     * The message JSON is built by concatenation with the text inserted unescaped, so callers pass
     * text without quotes or backslashes; the recipient is ContactsStart.ME and time is the
     * current clock.
     */
    private static void send(SignalLink.Queued peer, String id, String text, String type, long size) {
        peer.link.send("op", "msg", "body", "{\"msgId\":\"" + id + "\",\"to\":\"" + ContactsStart.ME + "\",\"msg\":\"" + text
                + "\",\"msgType\":\"" + type + "\",\"type\":\"chat\",\"fileSize\":" + size + ",\"time\":" + System.currentTimeMillis() + "}");
    }
}
