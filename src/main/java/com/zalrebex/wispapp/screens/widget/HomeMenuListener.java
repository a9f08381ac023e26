/*
 * Conversation ids are held in an insertion-ordered set; the set being non-empty is what selection
 * mode means. Each change to the set through toggleConversationSelection, clearSelection or
 * deleteSelected ends in updateMenu, which swaps the activity between toolbar and menu. Delete
 * asks for confirmation first, then removes the conversations from storage and their rows from the
 * tab's list. The tab callback is optional and checked before each use.
 */
package com.zalrebex.wispapp.screens.widget;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.interfaces.SmsTabCallback;
import com.zalrebex.wispapp.listeners.MenuListener;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ChatConversation;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Selection mode of the home chat list. Long-pressed conversations are collected here; while any
 * is selected the home toolbar is replaced by the menu view, which shows the count and can close
 * the selection or delete the selected conversations. Taps outside selection mode open the row.
 */
public class HomeMenuListener implements MenuListener {
    private final HomeActivity activity;
    private final TextView countText;
    /**
     * A set, so a conversation is selected at most once; its order is the order in which
     * conversations were selected, and deletion follows it.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    /**
     * Null until setSmsTabCallback is called; every use checks for null.
     */
    private SmsTabCallback smsTabCallback;

    public HomeMenuListener(View menuView, HomeActivity activity) {
        this.activity = activity;
        countText = (TextView) menuView.findViewById(R.id.home_menu_count);
        menuView.findViewById(R.id.home_menu_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        menuView.findViewById(R.id.home_menu_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialog(HomeMenuListener.this.activity, R.string.delete,
                        R.string.delete_selected_conversations, R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelected();
                            }
                        }, true);
            }
        });
    }

    @Override
    public void setSmsTabCallback(SmsTabCallback smsTabCallback) {
        this.smsTabCallback = smsTabCallback;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Opens the row whatever the selection state; with no callback set the tap does nothing.
        if (smsTabCallback != null) {
            smsTabCallback.openItem(position);
        }
    }

    @Override
    public boolean isSelectionMode() {
        return !selectedIds.isEmpty();
    }

    @Override
    public void clearSelection() {
        // The tab repaints the selected rows when it binds them again, after the set is empty.
        if (smsTabCallback != null) {
            // The tab is told first; the set is emptied right after, before the menu update.
            smsTabCallback.clearSelection();
        }
        selectedIds.clear();
        updateMenu();
    }

    @Override
    public Set<String> getSelectedIds() {
        // Returns the live set, so changes made through it are not shown in the menu until the
        // next call that runs updateMenu.
        return selectedIds;
    }

    @Override
    public boolean toggleConversationSelection(String jid) {
        // remove returns true only if the id was present, so selected is true exactly when it was
        // absent: toggling "a" on an empty set adds it and returns true, and toggling it again
        // removes it and returns false.
        boolean selected = !selectedIds.remove(jid);
        if (selected) {
            selectedIds.add(jid);
        }
        updateMenu();
        return selected;
    }

    @Override
    public boolean isSelected(String jid) {
        return selectedIds.contains(jid);
    }

    private void updateMenu() {
        // An empty set restores the normal toolbar; otherwise the menu shows the count, for
        // example "3" for three selected conversations.
        if (selectedIds.isEmpty()) {
            activity.setVisibilityToolbar();
        } else {
            countText.setText(String.valueOf(selectedIds.size()));
            activity.setVisibilityMenu();
        }
    }

    /**
     * Deletes the selected conversations from storage and takes their rows out of the tab's list.
     */
    private void deleteSelected() {
        StorageFacade storage = WispEngine.getInstance().getStorageService();
        // Ids with no stored conversation are skipped.
        for (String jid : selectedIds) {
            ChatConversation conversation = storage.getConversationByJid(jid);
            if (conversation != null) {
                storage.deleteConversation(conversation);
            }
        }
        if (smsTabCallback != null) {
            // The rows are removed while selectedIds still holds the ids, because the check below
            // reads the set; only afterwards is it cleared and the tab refreshed.
            List<Object> items = smsTabCallback.getSelectedItems();
            for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
                Object item = iterator.next();
                if (item instanceof ChatConversation
                        && selectedIds.contains(((ChatConversation) item).getConversationJid())) {
                    iterator.remove();
                }
            }
            selectedIds.clear();
            smsTabCallback.notifyDataChanged();
        }
        selectedIds.clear();
        // With the set now empty, the normal toolbar comes back.
        updateMenu();
    }
}
