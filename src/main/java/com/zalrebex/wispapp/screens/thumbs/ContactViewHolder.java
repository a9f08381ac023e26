/*
 * RecyclerView holder for a contact row. It looks up the name, number, icon, avatar and divider
 * views once when the holder is created, so binding code reuses these references instead of
 * searching the view tree for each row.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.UiUtils;

public class ContactViewHolder extends RecyclerView.ViewHolder {

	public TextView nameView;
	public ImageView avatarView;
	public TextView numberView;
	public TextView zangiIconView;
	public View dividerView;

	public ContactViewHolder(View customView) {
		super(customView);
		nameView = (TextView) customView.findViewById(R.id.contact_name);
		numberView = (TextView) customView.findViewById(R.id.number);
		zangiIconView = (TextView) customView.findViewById(R.id.zangi_icon);
		avatarView = (ImageView) customView.findViewById(R.id.avatar_icon);
		dividerView = customView.findViewById(R.id.contact_item_divider);
		UiUtils.setRtlTextDirection(nameView);
	}
}
