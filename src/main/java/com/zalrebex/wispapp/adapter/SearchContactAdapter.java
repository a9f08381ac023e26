/*
 * Lists contacts that match a search, each row showing the contact's avatar, display number, name
 * with the search pattern highlighted, and an icon that depends on the first number. update
 * replaces the adapter's own copy of the contacts and refreshes the list. The two-argument form
 * also clears the fling flag and stores the pattern that getView highlights. getView reuses a
 * row's ContactViewHolder from the view tag when there is one and otherwise inflates a new row.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.contactinfo.ContactListFragment;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ContactViewHolder;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchContactAdapter extends ContactsAdapter {
	private final LayoutInflater mInflater;
	private final Context context;
	/**
	 * This is the adapter's own list: update copies into it, so later changes to the caller's
	 * collection do not show until the next update.
	 */
	private List<ZangiContact> contacts = new ArrayList<>();
	private AvatarInitialLoader avatarInitialLoader = null;
	private boolean flingingScroll;
	private String searchKey;
	private ContactListFragment listFragment;

	public SearchContactAdapter(ContactListFragment listFragment, Context context) {
		super(listFragment, context);
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.listFragment = listFragment;
		this.avatarInitialLoader = new AvatarInitialLoader(context, R.drawable.chat_default_avatar);
	}

	public void setListFragment(ContactListFragment listFragment) {
		this.listFragment = listFragment;
	}

	@Override
	public void update(Collection<ZangiContact> items, String pattern) {
		flingingScroll = false;
		// The pattern is stored even when items is null and update keeps the old contacts, so any
		// later redraw highlights the new pattern in the old rows.
		this.searchKey = pattern;
		update(items);
	}

	@Override
	public void update(Collection<ZangiContact> items) {
		// A null collection is ignored: the current contacts stay and no refresh is signalled.
		if (items != null) {
			contacts.clear();
			contacts.addAll(items);
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isFlingingScroll() {
		return flingingScroll;
	}

	@Override
	public void setFlingingScroll(boolean flungScroll) {
		this.flingingScroll = flungScroll;
	}

	@Override
	public int getCount() {

		return contacts.size();
	}

	@Override
	public Object getItem(int pos) {

		return contacts == null ? null : contacts.get(pos);
	}

	@Override
	public long getItemId(int pos) {

		// Ids are positions, so they change whenever update reorders the list.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder = null;
		if (convertView != null) {
			// A recycled row without a ContactViewHolder tag falls through to inflating a new one.
			holder = (ContactViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = mInflater.inflate(R.layout.search_contact_item, parent, false);
			holder = new ContactViewHolder(convertView);
			// The number view is looked up here rather than by ContactViewHolder, and the tag lets
			// later calls skip both lookups.
			holder.numberView = (TextView) convertView.findViewById(R.id.contact_number);
			convertView.setTag(holder);

		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		ZangiContact contact = (ZangiContact) getItem(position);
		if (contact == null) {
			holder.zangiIconView.setVisibility(View.GONE);
		} else {
			// The avatar is keyed by the contact's external id, with the default avatar drawable
			// passed along.
			avatarInitialLoader.displayImage(contact.getExtId(), holder.avatarView, R.drawable.chat_default_avatar);
			// Only the first number decides the icon; a contact with an empty number list shows
			// none.
			if (contact.getNumbers().isEmpty() || !((ZangiNumber) contact.getNumbers().get(0)).isZangi()) {
				holder.zangiIconView.setVisibility(View.GONE);
			} else {
				holder.zangiIconView.setVisibility(View.VISIBLE);
			}
			holder.numberView.setText(contact.getDisplayNumber());
			// The name is wrapped in a spannable buffer so the parts matching searchKey can be
			// highlighted.
			DisplayUtils.setHighlightedText(holder.nameView, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);
		}

		return convertView;
	}
}
