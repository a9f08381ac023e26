/*
 * Adds the rest of a full conversation row to the message row holder: avatar, row container,
 * unread badge, last-message status icon, muted and group icons, and the divider. The inherited
 * constructor fills the name, message and date views first.
 */
package com.zalrebex.wispapp.screens.chatlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;

public class ConversationViewHolder extends MessageViewHolder {
    public ImageView profilePic;
    public RelativeLayout container;
    public TextView badge;
    public ImageView statusIcon;
    public ImageView mutedIcon;
    public ImageView groupIcon;
    public View dividerLine;

    /**
     * Each cast assumes the layout uses that widget type for the id; a different type throws
     * ClassCastException when the holder is built.
     */
    public ConversationViewHolder(View v) {
        super(v);
        profilePic = (ImageView) v.findViewById(R.id.profile_pic);
        container = (RelativeLayout) v.findViewById(R.id.container_hist_item_row);
        badge = (TextView) v.findViewById(R.id.conversation_history_item_badge);
        statusIcon = (ImageView) v.findViewById(R.id.last_message_status);
        dividerLine = v.findViewById(R.id.divider_line);
        mutedIcon = (ImageView) v.findViewById(R.id.muted_icon);
        groupIcon = (ImageView) v.findViewById(R.id.group_icon);
    }
}
