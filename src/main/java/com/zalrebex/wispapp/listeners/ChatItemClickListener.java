package com.zalrebex.wispapp.listeners;

import android.view.View;

/**
 * Told about a tap on a row of a chat list.
 */
public interface ChatItemClickListener {
    void onItemClick(View view, int position);
}
