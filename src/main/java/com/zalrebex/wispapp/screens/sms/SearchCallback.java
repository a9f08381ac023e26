/*
 * Receives MessageSearcher's results: the match count, the selected match with its index, key
 * changes, the loaded conversation messages, and empty results.
 */
package com.zalrebex.wispapp.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface SearchCallback {

    void onPositionChanged(int _messagesCount);

    void onMessageSelected(final long _messageId, final int _position, final int _messagesCount);

    void onSearchKeyChanged(final String _searchQuery);

    void onResultsLoaded(final List<ZangiMessage> _messages);

    void onSearchCleared();

}
