package com.zalrebex.wispapp.screens.sms;

/**
 * Navigation over in-chat search matches: set the key (optionally querying), step backward and
 * forward, and release.
 */
interface SearchController {
    void setSearchKey(String searchKey, boolean withQuery);

    void previousMessage();

    void nextMessage();

    void release();
}
