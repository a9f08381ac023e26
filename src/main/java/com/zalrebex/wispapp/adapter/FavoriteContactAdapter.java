/*
 * Shows favorite numbers with the contact's name, the number and an avatar, from a list that this
 * adapter owns and fills through update. Each row looks up the full contact through the engine's
 * contact service by the favorite's stored extId, so the avatar comes from the current contact
 * record.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;

import java.util.ArrayList;
import java.util.Collection;

public class FavoriteContactAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Stays null until the first update, and getCount reads it, so update must run before the list
	 * asks for rows.
	 */
	private ArrayList<ZangiFavoriteNumber> zangiFavoriteContacts;
    private AvatarInitialLoader avatarInitialLoader = null;

	@Override
	public int getCount() {

		return zangiFavoriteContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return zangiFavoriteContacts.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	private class FavoriteViewHolder {
		public TextView contactName;
		public TextView number;
		public ImageView avatarIcon;
	}

	public FavoriteContactAdapter(Context context) {
        this.context = context;
        avatarInitialLoader = new AvatarInitialLoader(this.context, R.drawable.chat_default_avatar);
	}

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

	/**
	 * Copies the items into the adapter's own list, so later changes to the caller's collection
	 * don't show until update runs again; a null collection throws from addAll.
	 */
	public void update(Collection<ZangiFavoriteNumber> items) {
        // The list is created on first use and cleared afterwards, so the same instance is kept
        // across updates.
        if(zangiFavoriteContacts == null) {
            zangiFavoriteContacts = new ArrayList<ZangiFavoriteNumber>();
        } else {
            zangiFavoriteContacts.clear();
        }
		zangiFavoriteContacts.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        FavoriteViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_item, parent, false);
            holder = new FavoriteViewHolder();

            holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.avatarIcon = (ImageView) convertView.findViewById(R.id.avatar_icon);

            convertView.setTag(holder);
        } else {
            holder = (FavoriteViewHolder) convertView.getTag();
        }

        // Name and number come from the favorite entry itself, not from the fetched contact.
        String contactName = zangiFavoriteContacts.get(position).getContactName();
        String number = zangiFavoriteContacts.get(position).getNumber();
        // The contact is fetched on every bind, once per visible row, by converting the stored
        // extId with Long.valueOf.
        ZangiContact contact = WispEngine.getInstance().getContactService().getContact(Long.valueOf(zangiFavoriteContacts.get(position).getContactExtId()));
        // Contacts without an extId show the default avatar.
        if(contact.getExtId() != null) {
            avatarInitialLoader.displayImage(contact, holder.avatarIcon, R.drawable.chat_default_avatar);
        } else {
            holder.avatarIcon.setImageResource(R.drawable.chat_default_avatar);
        }
        holder.contactName.setText(contactName);
        holder.number.setText(number);

        return convertView;
    }

}
