/*
 * Finds the all-chats and group-chats text views of the tab header row once, at construction, and
 * returns them through getters so callers can set their text, style and click handling.
 */
package com.zalrebex.wispapp.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.wispapp.R;

public class TabHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView groupChatsView;
    private TextView allChatsView;

    public TabHeaderViewHolder(View v) {
        super(v);
        allChatsView = (TextView) v.findViewById(R.id.all_chats);
        groupChatsView = (TextView) v.findViewById(R.id.group_chats);
    }

    public TextView getGroupChatsView() {
        return groupChatsView;
    }

    public TextView getAllChatsView() {
        return allChatsView;
    }
}
