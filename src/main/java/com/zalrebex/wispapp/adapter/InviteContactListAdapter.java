/*
 * Shows invite candidates as rows of name and phone number, reusing row views through a holder in
 * the tag. The count and items come from ArrayAdapter, which was given the same list, while
 * getView reads name and number from the list field by position, so both must refer to the same
 * data.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.InviteContactItem;

import java.util.List;

public class InviteContactListAdapter extends ArrayAdapter<InviteContactItem>{

    private List<InviteContactItem> list = null;
    private LayoutInflater inflator;

    public InviteContactListAdapter(Activity activity, List<InviteContactItem> list) {
        super(activity, R.layout.invite_list_item, list);
        this.list = list;
        this.inflator = activity.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        InviteContactViewHolder holder = null;
        if (view == null) {
            // Inflated with no parent, so the layout params on the row's root element in the XML
            // are not applied.
            view = inflator.inflate(R.layout.invite_list_item, null);
            holder = new InviteContactViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.contact_name);
            holder.numberText = (TextView) view.findViewById(R.id.contact_number);
            view.setTag(holder);
        } else{
            holder = (InviteContactViewHolder) view.getTag();
        }

        holder.nameText.setText(list.get(position).getName());
        holder.numberText.setText(list.get(position).getNumber());

        return view;
    }

	static class InviteContactViewHolder {
		protected TextView nameText;
		protected TextView numberText;
	}
}
