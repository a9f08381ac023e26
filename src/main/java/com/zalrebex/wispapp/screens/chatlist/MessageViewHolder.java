/*
 * Looks up and keeps the display name, last message and date text views of one chat list row, so a
 * binder can fill them without repeated lookups; the name and message views get right-to-left text
 * direction handling from UiUtils.
 */
package com.zalrebex.wispapp.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.UiUtils;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView displayName;
    public TextView lastMessage;
    public TextView dataText;


    public MessageViewHolder(View v) {
        super(v);
        displayName = (TextView) v.findViewById(R.id.display_name);
        dataText = (TextView) v.findViewById(R.id.data_text_id);
        lastMessage = (TextView) v.findViewById(R.id.last_message);
        UiUtils.setRtlTextDirection(displayName);
        UiUtils.setRtlTextDirection(lastMessage);
    }
}
