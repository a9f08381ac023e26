/*
 * Opens the sticker settings from the chat panel's settings tab after Circles is downloaded. It
 * drags Guy to the top of the list with raw touch events, leaves the settings, and expects the new
 * order when they open again. Circles is then hidden through its delete button's first menu item,
 * and the test waits until the panel has one package tab fewer. settings, leave, row, names, touch
 * and tabs share the chat's tab bar and the settings list. Each helper sees only the views that
 * are laid out.
 */
package com.zalrebex.wispapp;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.sms.StickerTabsAdapter;
import com.zalrebex.wispapp.screens.sms.tabs.impl.TabType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker panel's settings tab opens the sticker settings, which list the downloaded package;
 * a package dragged there to the top stays there when the settings open again; hidden, its tab
 * leaves the chat's sticker panel.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StickerSettingsTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void packageMovedAndHiddenInTheStickerSettings() throws Exception {
        backend.account("37499000541", "secret");
        backend.account("37499000542", "peer-secret");
        ConversationActivity chat = StickerDownloadTest.downloadedIntoChat("37499000541", "37499000542");
        // Package tabs counted before hiding, used as the baseline for the final check.
        int packages = tabs(chat, TabType.BUCKET);
        // a row dragged to the top of the list stays there
        ActivityController<DragNDropListActivity> settings = settings(chat);
        ListView list = settings.get().findViewById(android.R.id.list);
        // The downloaded Circles is listed first, ahead of the three built-in packages.
        assertEquals(Arrays.asList("Circles", "Default", "Girl", "Guy"), names(settings.get()));
        // A drag is a down on Guy's row, a move to the top row's middle and an up there. Each
        // event uses the left-edge x from touch.
        touch(list, MotionEvent.ACTION_DOWN, row(list, "Guy"));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
        // The settings are fully left before reopening, so the reopened screen reads the order
        // afresh.
        leave(settings);
        ActivityController<DragNDropListActivity> again = settings(chat);
        // Guy is at the top and the others have each moved down one place.
        assertEquals(Arrays.asList("Guy", "Circles", "Default", "Girl"), names(again.get()));

        // hidden, it leaves the panel
        StartApp.tap(row(again.get().findViewById(android.R.id.list), "Circles").findViewById(R.id.delete_button));
        // The delete button opens a list dialog, and the latest dialog is that menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.get().getString(R.string.hide_title), menu.getListView().getAdapter().getItem(0).toString());
        // Clicks item 0, the hide entry that the previous line checked by its text.
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        leave(again);
        // until is used because the panel can drop the tab after the settings close, not at once.
        until(() -> tabs(chat, TabType.BUCKET) == packages - 1);
    }

    /** Taps the chat sticker panel's settings tab and starts the screen it asks for. */
    static ActivityController<DragNDropListActivity> settings(ConversationActivity chat) throws Exception {
        RecyclerView tabs = chat.findViewById(R.id.recycler_tab_host_view);
        // The tab loop sees only laid-out children. Scrolling to the last item and running the
        // looper for 100 ms brings the end of the bar into them.
        tabs.scrollToPosition(tabs.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((StickerTabsAdapter.TabViewHolder) tabs.getChildViewHolder(tabs.getChildAt(i))).getTabType() == TabType.SETTINGS) {
                StartApp.tap(tabs.getChildAt(i));
            }
        }
        // getNextStartedActivity hands over the intent that the settings tab's tap started. It is
        // null if no settings tab was tapped.
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(DragNDropListActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume with the chat's intent, as the system would start
        // the screen.
        ActivityController<DragNDropListActivity> settings = Robolectric.buildActivity(DragNDropListActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** The toolbar's up arrow; the screen, finished, is paused as the system does. */
    static void leave(ActivityController<DragNDropListActivity> settings) throws Exception {
        // Clicking android.R.id.home must make the screen finish itself, which the assertion
        // checks.
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        assertTrue(settings.get().isFinishing());
        // Robolectric doesn't run a finishing activity's lifecycle by itself, so the controller
        // drives pause, stop and destroy.
        settings.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    static View row(ListView list, String name) {
        // From the shown name text, climbs to the list's direct child, which is the row. The name
        // must be shown in the list.
        View row = ChatSendTest.shown(list, name);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Reads group_name from each laid-out row in order. Rows without that view are skipped, and
     * rows scrolled out are not seen.
     */
    static List<String> names(DragNDropListActivity settings) {
        ListView list = settings.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.group_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** A touch in the list's left quarter (where a drag starts) at the middle of the row. */
    static void touch(ListView list, int action, View row) {
        // x is 5 px from the list's left edge. y is the row's middle in list coordinates: a row at
        // top 100 with height 60 gives y 130.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 5, row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** The number of the chat's sticker panel tabs of the type. */
    static int tabs(ConversationActivity chat, TabType type) {
        // Runs pending work first, so tab changes are applied before the children are counted.
        ShadowLooper.idleMainLooper();
        RecyclerView tabs = chat.findViewById(R.id.recycler_tab_host_view);
        int count = 0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((StickerTabsAdapter.TabViewHolder) tabs.getChildViewHolder(tabs.getChildAt(i))).getTabType() == type) {
                count++;
            }
        }
        return count;
    }
}
