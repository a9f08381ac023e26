package com.zalrebex.wispapp.listeners;

import android.view.View;

/**
 * Told about a tap on a message text: the URL of the tapped link, or null when the tap hit no link.
 */
public interface LinkClickListener {
    void onLinkClick(View view, String link, int position);
}
