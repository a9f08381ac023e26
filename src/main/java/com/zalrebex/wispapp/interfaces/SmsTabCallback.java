package com.zalrebex.wispapp.interfaces;

import android.view.MenuItem;

import com.zalrebex.zangi.core.model.sms.ChatConversation;

import java.util.List;

/**
 * The chat list tab as the home selection menu sees it.
 */
public interface SmsTabCallback {
    void notifyDataChanged();

    /**
     * Repaints the rows of the conversations that are still selected.
     */
    void clearSelection();

    /**
     * The rows of the list, in list order.
     */
    List<Object> getSelectedItems();

    void showConversations(List<ChatConversation> conversationList);

    void onMenuAction(MenuItem item);

    void addItems(List<ChatConversation> conversations, boolean needInsert);

    void openItem(int position);
}
