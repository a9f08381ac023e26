/*
 * Picks a background through the settings screens, with no contact involved, and checks that a
 * chat opened afterwards draws it. The image file is placed before the home screen is built. The
 * pick is made through the settings, chat settings and chooser screens, opened in turn. Only then
 * does a second account send the text whose row opens the chat. The drawn bitmap's 64x48 size ties
 * it to sea.jpg.
 */
package com.zalrebex.wispapp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.HomeActivity;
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
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The background picked in the chat settings shows in a chat that has none of its own.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatDefaultBackgroundTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void backgroundPickedInChatSettingsShowsInAChat() throws Exception {
        backend.account("37499000394", "secret");
        backend.account("37499000395", "peer-secret");
        // installNativeLibrary runs before SettingsScreensTest.home builds the home screen for the
        // account.
        StartApp.installNativeLibrary();
        // a background on the phone, as the backgrounds download leaves them (64x48)
        File background = new File(StorageFacade.backgroundsDir, "sea.jpg");
        // The parent directory is created because Files.copy fails without it.
        background.getParentFile().mkdirs();
        Files.copy(phoneWithPicture("sea.jpg").toPath(), background.toPath());
        HomeActivity home = SettingsScreensTest.home("37499000394");

        AppCompatActivity settings = open(home.findViewById(R.id.settings_layout));
        AppCompatActivity chatSettings = open(settings.findViewById(R.id.chat_settings_container));
        // Each open taps a view on the current screen and returns the screen that the tap leads
        // to.
        AppCompatActivity choose = open(chatSettings.findViewById(R.id.chat_background));
        assertTrue(choose instanceof ScreenChooseBackground);
        GridView grid = choose.findViewById(R.id.background_grid);
        // The grid has one entry, sea.jpg being the only file this test puts in the backgrounds
        // directory.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Picking the entry finishes the chooser, so the choice is made before any chat is opened.
        assertTrue(choose.isFinishing());

        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000395", "password", "peer-secret");
            peer.await(101);
            // The text is sent only after the pick, so the chat is opened with the setting already
            // in place.
            peer.link.send("op", "msg", "body", "{\"msgId\":\"d1\",\"to\":\"37499000394\",\"msg\":\"nice view\""
                    + ",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":" + System.currentTimeMillis() + "}");
            ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
            // Tab 0 is selected first, so the row with the peer's text is on screen for tap.
            until(() -> tap(home.findViewById(R.id.tab_sms_recycler_view), "nice view"));
            ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
            until(() -> {
                Drawable shown = ((ImageView) chat.findViewById(R.id.background_image)).getDrawable();
                // Unlike the per-contact background check, a plain BitmapDrawable is accepted as
                // well as layer 1 of a TransitionDrawable.
                if (shown instanceof TransitionDrawable) {
                    shown = ((TransitionDrawable) shown).getDrawable(1);
                }
                if (!(shown instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
                // Any other drawable, or a bitmap of another size, keeps the wait going.
                return bitmap.getWidth() == 64 && bitmap.getHeight() == 48;
            });
        }
    }
}
