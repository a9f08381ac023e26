/*
 * Shows blocked contacts as rows of name, formatted number and number type. It uses a
 * LayoutInflater created once in the constructor and a ViewHolder kept in each row's tag. getItems
 * hands the underlying list back to callers.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.BlockedContact;
import com.zalrebex.wispapp.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<BlockedContact> blockedContacts = new ArrayList<>();

	public BlockContactsListAdapter(List<BlockedContact> blockedContacts, Context context) {
		this.blockedContacts = blockedContacts;
		inflater = LayoutInflater.from(context);
		mContext = context;
	}

	public List<BlockedContact> getItems() {
		// Returns null rather than an empty list when nothing is blocked, so callers must check
		// for null before iterating.
		return blockedContacts.size() > 0 ? blockedContacts : null;
	}

	@Override
	public int getCount() {
		return blockedContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return blockedContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent without attaching gives the row the parent's layout
			// parameters and leaves adding it to the list view.
			convertView = inflater.inflate(R.layout.block_contact_list_item, parent, false);
			holder = new ViewHolder();
			holder.contactName = ((TextView) convertView.findViewById(R.id.blocked_contact_name));
			holder.contactNumber = ((TextView) convertView.findViewById(R.id.blocked_contact_number));
			holder.numberType = ((TextView) convertView.findViewById(R.id.number_type));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BlockedContact item = blockedContacts.get(position);
		// Only the number goes through DisplayUtils.formatNumber, while the name and number type
		// are shown exactly as stored.
		String contactNumber = DisplayUtils.formatNumber(item.getNumber());
		holder.contactName.setText(item.getName());
		holder.contactNumber.setText(contactNumber);
		holder.numberType.setText(item.getNumberType());
		return convertView;
	}

	private class ViewHolder {
		public TextView contactName;
		public TextView contactNumber;
		public TextView numberType;
	}
}
