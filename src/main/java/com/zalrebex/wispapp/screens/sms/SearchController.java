package com.zalrebex.wispapp.screens.sms;

/**
 * Navigation over in-chat search matches: start, step backward and forward, and reset.
 */
interface SearchController {
    void startSearch(String searchString, boolean isTypedSearch);

    void moveToPrevious();

    void moveToNext();

    void resetSearch();
}
