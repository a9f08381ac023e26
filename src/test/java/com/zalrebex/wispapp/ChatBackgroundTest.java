/*
 * Sets a per-contact chat background from the contact info screen and checks that the chat draws
 * it. One image file is placed in the backgrounds directory before any screen opens. A text from
 * the contact is stored first. The picked grid entry is then followed to the conversation opened
 * from the same info screen. The drawn bitmap's 64x48 size ties the chat's background to that
 * file.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangi.core.audio.StorageFacade;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.GallerySendTest.phoneWithPicture;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From a contact's info the chat background screen lists the backgrounds on the phone; the one
 * tapped becomes the background of the chat with the contact, which shows it when the info's
 * message button opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatBackgroundTest {
    /**
     * The contact's number without the plus; the address book entry adds the plus.
     */
    private static final String ANNA = "37499000393";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void backgroundPickedFromContactInfoShowsInTheChat() throws Exception {
        ContactsStart.backend(backend, ANNA);
        AddressBook.add("Anna Friend", "+" + ANNA);
        // a background on the phone, as the backgrounds download leaves them (64x48)
        File background = new File(StorageFacade.backgroundsDir, "hills.jpg");
        // Files.copy fails when the parent directory is missing, so the directory is created
        // first.
        background.getParentFile().mkdirs();
        Files.copy(phoneWithPicture("hills.jpg").toPath(), background.toPath());
        Activity home = ContactsStart.contactsTab();
        try (SignalLink.Queued anna = SignalLink.open(SignalServer.HOST, 5223)) {
            anna.link.send("op", "login", "user", ANNA, "password", "secret");
            anna.await(101);
            anna.link.send("op", "msg", "body", "{\"msgId\":\"b1\",\"to\":\"" + ContactsStart.ME
                    + "\",\"msg\":\"hi\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
            // Waits until message b1 is in the app's storage before the contact list is used.
            until(() -> WispEngine.getInstance().getStorageService().getMessage("b1") != null);

            until(() -> tap(home.findViewById(R.id.rv_contacts), "Anna Friend"));
            // The activity given back after running the home screen for two seconds is the info
            // screen that the tap opened.
            Activity info = StartApp.runFor(home, Duration.ofSeconds(2));
            until(() -> info.findViewById(R.id.chat_background_holder).isShown());
            StartApp.tap(info.findViewById(R.id.chat_background_holder));
            Activity choose = StartApp.runFor(info, Duration.ofSeconds(1));
            assertTrue(choose instanceof ScreenChooseBackground);
            GridView grid = choose.findViewById(R.id.background_grid);
            // The grid has one entry, since hills.jpg is the only file this test puts in the
            // directory.
            assertEquals(1, grid.getAdapter().getCount());
            // Clicks position 0 with its adapter view, as a tap on the single entry would; the
            // chooser finishes on the pick.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            assertTrue(choose.isFinishing());

            StartApp.tap(info.findViewById(R.id.message_button_layout_id));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(info, Duration.ofSeconds(1));
            until(() -> {
                Drawable shown = ((ImageView) chat.findViewById(R.id.background_image)).getDrawable();
                // Layer 1 of the TransitionDrawable must be a bitmap; until it is, the check
                // returns false and the wait goes on.
                if (!(shown instanceof TransitionDrawable) || !(((TransitionDrawable) shown).getDrawable(1) instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap bitmap = ((BitmapDrawable) ((TransitionDrawable) shown).getDrawable(1)).getBitmap();
                // A 64x48 bitmap matches the size of the copied picture.
                return bitmap.getWidth() == 64 && bitmap.getHeight() == 48;
            });
        }
    }
}
