/*
 * Works through the privacy, notification and chat settings as one signed-in user. After each tap
 * it reads the stored value back through the engine's StorageFacade or configuration service, then
 * reopens the screen to check its switches. A second backend account acts as a peer: it logs into
 * the signalling service over a raw link and asks for the user's status. All sections reuse the
 * menu activity opened at the start, so they run in the order written.
 */
package com.zalrebex.wispapp;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.GridView;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.zangi.core.audio.StorageFacade;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens store what the user switches: last seen (which the signalling service
 * then keeps from others) and seen receipts in privacy;
 * message sound, vibration and preview in notifications; font size and the chat background in
 * chat settings. Opened again, the screens show the stored settings.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsStoredTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void privacyNotificationAndChatSettingsAreStored() throws Exception {
        backend.account("37499000421", "secret");
        // A second account is needed so a peer can log in to the signalling service and query the
        // user.
        backend.account("37499000422", "peer-secret");
        HomeActivity home = home("37499000421");
        // Every check reads with a default of true, so a false result can only come from a stored
        // false.
        StorageFacade settings = WispEngine.getInstance().getStorageService();
        AppCompatActivity menu = open(home.findViewById(R.id.settings_layout));

        AppCompatActivity privacy = open(menu.findViewById(R.id.privacy_container));
        // One tap each is expected to turn both settings off.
        StartApp.tap(privacy.findViewById(R.id.on_line_status));
        StartApp.tap(privacy.findViewById(R.id.seen_layout));
        assertFalse(settings.getBooleanSetting("SHOW_ONLINE_STATUS", true));
        assertFalse(settings.getBooleanSetting("SHOW_SEEN", true));
        // Reopening builds a new screen, so the switch states must come from storage, not from the
        // views tapped earlier.
        privacy = open(menu.findViewById(R.id.privacy_container));
        assertFalse(((SwitchCompat) privacy.findViewById(R.id.check_box_on_line_status)).isChecked());
        assertFalse(((SwitchCompat) privacy.findViewById(R.id.check_box_seen)).isChecked());
        // the signalling service no longer tells a peer who asks that the user is online
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000422", "password", "peer-secret");
            // The peer must be logged in before it queries, so the test waits for the 101 reply
            // first.
            peer.await(101);
            peer.link.send("op", "status", "body", "{\"from\":\"37499000421\"}");
            // The 310 reply carries a msg string; the test expects status 2 in it once last seen
            // is turned off.
            assertTrue(((String) peer.await(310).get("msg")).contains("\"status\":2"));
        }

        AppCompatActivity notifications = open(menu.findViewById(R.id.notification_container));
        // The three notification keys carry the package prefix, unlike the privacy keys above.
        StartApp.tap(notifications.findViewById(R.id.message_inapp_sound_layout));
        StartApp.tap(notifications.findViewById(R.id.message_inapp_vibrate_layout));
        StartApp.tap(notifications.findViewById(R.id.show_preview_layout));
        assertFalse(settings.getBooleanSetting("com.zalrebex.wispapp.MESSAGE_SOUND", true));
        assertFalse(settings.getBooleanSetting("com.zalrebex.wispapp.MESSAGE_VIBRATE", true));
        assertFalse(settings.getBooleanSetting("com.zalrebex.wispapp.SHOW_PREVIEW", true));
        notifications = open(menu.findViewById(R.id.notification_container));
        assertFalse(((SwitchCompat) notifications.findViewById(R.id.check_box_message_inapp_sound_status)).isChecked());
        assertFalse(((SwitchCompat) notifications.findViewById(R.id.check_box_message_inapp_vibrate_status)).isChecked());
        assertFalse(((SwitchCompat) notifications.findViewById(R.id.check_box_show_preview_status)).isChecked());

        // chat settings: the largest font size, then a background from the backgrounds folder
        AppCompatActivity chat = open(menu.findViewById(R.id.chat_settings_container));
        // The font size row opens an AlertDialog list; idling lets it show before the latest
        // dialog is read.
        StartApp.tap(chat.findViewById(R.id.font_scale_size));
        ShadowLooper.idleMainLooper();
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last entry is picked and compared with the last element of
        // R.array.font_scale_arrays, so the list is expected to follow that array's order.
        int last = sizes.getAdapter().getCount() - 1;
        sizes.performItemClick(sizes.getAdapter().getView(last, null, sizes), last, last);
        String[] scales = chat.getResources().getStringArray(R.array.font_scale_arrays);
        assertEquals(Float.parseFloat(scales[scales.length - 1]),
                WispEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 0f), 0f);

        // mkdirs runs first so the write cannot fail on a missing folder; a one-byte file is
        // enough for the chooser to list it.
        File backgrounds = new File(StorageFacade.backgroundsDir);
        backgrounds.mkdirs();
        Files.write(new File(backgrounds, "sea.jpg").toPath(), new byte[] {1});
        // The storage permission is granted before the chooser opens and reads the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppCompatActivity chooser = open(chat.findViewById(R.id.chat_background));
        GridView grid = chooser.findViewById(R.id.background_grid);
        // Exactly one entry is expected, so the folder must hold nothing else at this point.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The background is stored by file name, not by full path.
        assertEquals("sea.jpg", settings.getStringSetting("DEFAULT_BACKGROUND_PATH", ""));
        // Picking a background finishes the chooser.
        assertTrue(chooser.isFinishing());
    }
}
