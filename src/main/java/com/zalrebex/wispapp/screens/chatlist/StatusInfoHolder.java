/*
 * Holds the avatar, name and date views of one status row; text goes in through setName and
 * setDate, while the avatar view itself is returned so callers can load an image into it.
 */
package com.zalrebex.wispapp.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;

public class StatusInfoHolder extends RecyclerView.ViewHolder {
    private ImageView avatarIcon;
    private TextView nameView;
    private TextView dateView;

    public StatusInfoHolder(View v) {
        super(v);
        avatarIcon = (ImageView) v.findViewById(R.id.avatar_icon);
        nameView = (TextView) v.findViewById(R.id.name);
        dateView = (TextView) v.findViewById(R.id.date);
    }

    public void setName(CharSequence text) {
        nameView.setText(text);
    }

    public void setDate(CharSequence text) {
        dateView.setText(text);
    }

    public ImageView getAvatarIcon() {
        return avatarIcon;
    }
}
