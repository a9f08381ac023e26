package com.zalrebex.wispapp.screens;

import android.widget.ListView;

/**
 * The activity that shows the rates screens: switches between them and holds the country list.
 */
public interface ScreenHost {
    void setCanGoBack(boolean canGoBack);

    void show(RatesFragmentActivity.RatesScreen screen, Object data);

    ListView getCountryListView();
}
