package com.zalrebex.wispapp.listeners;

import com.zalrebex.wispapp.interfaces.SmsTabCallback;

import java.util.Set;

/**
 * Selection state of the conversations in the chat list, and the taps on its rows.
 */
public interface MenuListener extends ChatItemClickListener {
    void setSmsTabCallback(SmsTabCallback smsTabCallback);

    boolean isSelectionMode();

    void clearSelection();

    Set<String> getSelectedIds();

    /**
     * Toggles the conversation's selection and returns whether it is now selected.
     */
    boolean toggleConversationSelection(String jid);

    boolean isSelected(String jid);
}
