/*
 * Lists dialog options as rows of an icon and a text, taken from two parallel arrays indexed by
 * position, and hides the divider under the last row.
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

public class DialerAlertDialogAdapter extends BaseAdapter {

	private String[] itemTitle;
	/**
	 * Parallel to itemTitle, and it needs at least as many entries, since getView indexes both
	 * arrays with the same position.
	 */
	private int[] drawableId;
	Context mContext;
	class DialerItemViewHolder {
		ImageView icon;
		TextView contactNumber;
        View underline;
	}

	public DialerAlertDialogAdapter(String[] itemTitle, Context context,int [] drawableId) {

		this.itemTitle = itemTitle;
		this.mContext = context;
		this.drawableId = drawableId;   
	}

	@Override
	public int getCount() {

		// The row count comes from the titles alone.
		return itemTitle.length;
	}

	@Override
	public Object getItem(int position) {

		// Callers get only positions, through getItemId; items are not exposed as objects.
		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		DialerItemViewHolder holder = null;
		if (null == convertView) {

			convertView = inflater.inflate(R.layout.dialer_alert_dialog_item,
					null);
			holder = new DialerItemViewHolder();

			holder.icon = (ImageView) convertView.findViewById(R.id.icon_id);
			holder.contactNumber = (TextView) convertView
					.findViewById(R.id.contact_number);

            holder.underline = convertView.findViewById(R.id.underline_view);
			convertView.setTag(holder);

		} else {
			holder = (DialerItemViewHolder) convertView.getTag();
		}
		holder.icon.setImageResource(drawableId[position]);
		holder.contactNumber.setText(itemTitle[position]);

        // Other rows set the divider visible again because a recycled last row would otherwise
        // keep it hidden.
        if (position == getCount() - 1 ){
            holder.underline.setVisibility(View.GONE);
        } else {
            holder.underline.setVisibility(View.VISIBLE);
        }
		return convertView;

	}
}
