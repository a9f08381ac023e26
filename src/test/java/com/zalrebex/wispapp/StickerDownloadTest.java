/*
 * Walks a free sticker package from the store's list to its details screen, downloads it, then
 * opens a chat and sends one of its stickers to a peer signed in over a raw signalling link. The
 * static helpers are shared with other tests: openPackage opens any package by its shown name,
 * stickers counts what the chat's sticker panel lists, and downloadedIntoChat repeats the download
 * path without asserting. Every wait has runTransfers inside its condition, so it runs each time
 * the condition is checked, and a false result from it holds the wait.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.ResourceIds;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.sms.StickerTabsAdapter;
import com.zalrebex.wispapp.screens.sms.tabs.impl.TabType;
import com.zalrebex.wispapp.screens.stikers.StickersTabActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import static com.zalrebex.wispapp.ChatSendTest.shown;
import static com.zalrebex.wispapp.GallerySendTest.runTransfers;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A free package opened from the sticker store shows its details and preview; its download runs
 * from the file storage with a progress notification, and the package then has its tab in the
 * chat's sticker panel, which lists its stickers; a sticker tapped there reaches the other user.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StickerDownloadTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void freePackageDownloadsIntoTheChatStickerPanel() throws Exception {
        // The peer's password has to match the one the raw link signs in with further down.
        backend.account("37499000521", "secret");
        backend.account("37499000522", "peer-secret");
        StickersTabActivity store = StickerMarketTest.store("37499000521");
        Activity pack = openPackage(store, "Circles");
        // The details screen counts as ready only once the texts, the download button and a loaded
        // preview drawable are all there.
        until(() -> runTransfers() && StartApp.visibleTexts(pack).containsAll(Arrays.asList("Circles", "Round faces", "Free"))
                && pack.findViewById(R.id.download_stickers_button).isShown()
                && ((android.widget.ImageView) pack.findViewById(R.id.buc_prew_image)).getDrawable() != null);

        StartApp.tap(pack.findViewById(R.id.download_stickers_button));
        until(() -> runTransfers() && StartApp.visibleTexts(pack).contains(pack.getString(R.string.downloaded_title)));
        // The first posted notification is read; once the download is over, its title is expected
        // to still be the downloading one while its text has changed to download complete.
        Notification progress = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(pack.getText(ResourceIds.StringIds.downloading_sticker), progress.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(pack.getText(ResourceIds.StringIds.download_complete), progress.extras.getCharSequence(Notification.EXTRA_TEXT));

        // openChat takes the local digits and the full number with a plus sign.
        ConversationActivity chat = GallerySendTest.openChat("99000522", "+37499000522");
        StartApp.tap(chat.findViewById(R.id.emotions_button));
        // Two is the number of stickers in the first row of the downloaded package's list, as
        // counted by stickers.
        until(() -> runTransfers() && stickers(chat) == 2);

        // a sticker tapped in the package's list goes to the peer
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000522", "password", "peer-secret");
            // The test waits here for the link to deliver 101 after the login, and only then taps
            // the sticker.
            peer.await(101);
            ListView list = ChatSendTest.find(chat.findViewById(R.id.view_pager_emoji), ListView.class, R.id.stickers_list_view);
            // The sticker tapped is the first child of the frame in the first row of the list.
            StartApp.tap(((ViewGroup) list.getChildAt(0).findViewById(R.id.sticker_frame_layout)).getChildAt(0));
            // The 301 frame carries the chat message as a JSON string under "msg", so it is parsed
            // a second time into a map.
            Map<?, ?> received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            assertEquals("37499000521", received.get("from"));
            assertEquals("STICKER", received.get("msgType"));
            // The sticker's id as the peer receives it.
            assertEquals("2021_1", received.get("msgInfo"));
        }
    }

    /** Downloads the free package Circles from the store and opens the chat with the peer at the sticker panel, its tab listing the stickers. */
    static ConversationActivity downloadedIntoChat(String number, String peer) throws Exception {
        Activity pack = openPackage(StickerMarketTest.store(number), "Circles");
        until(() -> runTransfers() && pack.findViewById(R.id.download_stickers_button).isShown());
        StartApp.tap(pack.findViewById(R.id.download_stickers_button));
        until(() -> runTransfers() && StartApp.visibleTexts(pack).contains(pack.getString(R.string.downloaded_title)));
        // The peer's full number starts with the 374 code, so substring(3) gives the local digits:
        // "37499000532" becomes "99000532".
        ConversationActivity chat = GallerySendTest.openChat(peer.substring(3), "+" + peer);
        StartApp.tap(chat.findViewById(R.id.emotions_button));
        until(() -> runTransfers() && stickers(chat) == 2);
        return chat;
    }

    /** Taps the package's row in the store's shown list and opens the screen it asks for. */
    static Activity openPackage(StickersTabActivity store, String name) throws Exception {
        // The wait for the name to appear in the pager comes first, and the row is then looked up
        // again because the lambda can't hand its result out.
        until(() -> shown(store.findViewById(R.id.pager), name) != null);
        View row = shown(store.findViewById(R.id.pager), name);
        // The view carrying the name can be nested inside the row, so the code climbs up until its
        // parent is the ListView; the view it stops on is the row itself.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick calls the list's item click listener with the row, its position and its
        // id, just as a tap on the row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        // runFor follows the activity that the click started and returns it, or the store itself
        // if none was started.
        return StartApp.runFor(store, java.time.Duration.ofSeconds(1));
    }

    /** The stickers of the first package tab of the chat's sticker panel that lists any, tapping the tabs till then. */
    static int stickers(Activity chat) {
        // The tab bar can be missing before the panel is laid out; the loop then does nothing and
        // 0 comes back, so the caller's wait keeps polling.
        RecyclerView tabs = chat.findViewById(R.id.recycler_tab_host_view);
        for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
            StickerTabsAdapter.TabViewHolder holder = (StickerTabsAdapter.TabViewHolder) tabs.getChildViewHolder(tabs.getChildAt(i));
            // Only package tabs are tapped; the others, such as the recent tab, are skipped.
            if (holder.getTabType() == TabType.BUCKET) {
                StartApp.tap(tabs.getChildAt(i));
                ShadowLooper.idleMainLooper();
                ListView list = ChatSendTest.find(chat.findViewById(R.id.view_pager_emoji), ListView.class, R.id.stickers_list_view);
                // A tab whose list has no rows yet is passed over and the next package tab is
                // tried.
                if (list != null && list.getChildCount() > 0) {
                    return ((ViewGroup) list.getChildAt(0).findViewById(R.id.sticker_frame_layout)).getChildCount();
                }
            }
        }
        // Zero means that no package tab lists any stickers yet.
        return 0;
    }
}
