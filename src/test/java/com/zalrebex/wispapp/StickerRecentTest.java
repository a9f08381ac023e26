/*
 * Downloads the free package into a chat through downloadedIntoChat, sends its first sticker from
 * the package tab, then switches the sticker panel to the recent tab. The page checked is the view
 * of the resumed RecentStickersFragment among the chat fragment's child fragments, and that page
 * has to list exactly one item and show no text.
 */
package com.zalrebex.wispapp;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.sms.StickerTabsAdapter;
import com.zalrebex.wispapp.screens.sms.tabs.impl.TabType;
import com.zalrebex.wispapp.screens.stikers.RecentStickersFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;

/** A sticker sent from its package's tab shows on the recent tab of the chat's sticker panel. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StickerRecentTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void sentStickerShowsOnTheRecentTab() throws Exception {
        backend.account("37499000531", "secret");
        backend.account("37499000532", "peer-secret");
        // The chat comes back with its sticker panel open on the package tab and that tab's list
        // filled.
        ConversationActivity chat = StickerDownloadTest.downloadedIntoChat("37499000531", "37499000532");
        ListView list = ChatSendTest.find(chat.findViewById(R.id.view_pager_emoji), ListView.class, R.id.stickers_list_view);
        // The sticker tapped is the first child of the frame in the first row.
        StartApp.tap(((ViewGroup) list.getChildAt(0).findViewById(R.id.sticker_frame_layout)).getChildAt(0));
        ShadowLooper.idleMainLooper();

        RecyclerView tabs = chat.findViewById(R.id.recycler_tab_host_view);
        // Every tab of the recent type is tapped; the other tabs are left alone.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((StickerTabsAdapter.TabViewHolder) tabs.getChildViewHolder(tabs.getChildAt(i))).getTabType() == TabType.RECENT) {
                StartApp.tap(tabs.getChildAt(i));
            }
        }
        // The looper is run so the tab switch takes effect before the fragments are searched.
        ShadowLooper.idleMainLooper();
        View recent = null;
        for (Fragment page : chat.getChatFragment().getChildFragmentManager().getFragments()) {
            // Several sticker pages can exist at once, so only the resumed recent page is taken.
            if (page instanceof RecentStickersFragment && page.isResumed()) {
                recent = page.getView();
            }
        }
        // An empty list of texts means the recent page shows no message, only its items.
        assertEquals(Collections.emptyList(), StartApp.texts(recent));
        // The one item is the sticker sent above.
        assertEquals(1, ChatSendTest.find(recent, RecyclerView.class).getChildCount());
    }
}
