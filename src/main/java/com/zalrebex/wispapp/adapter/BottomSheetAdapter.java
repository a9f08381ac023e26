/*
 * Binds SheetItem entries into bottom sheet rows, each entry holding a title string resource and
 * an optional icon resource. Rows are recycled through a holder kept in the view tag. An icon id
 * of 0 hides the icon.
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

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAdapter extends BaseAdapter {
	private Context mContext;
	private final LayoutInflater inflater;
	private List<SheetItem> objectList = new ArrayList<>();

	private class ViewHolder {
		TextView sheetText;
		ImageView sheetIcon;
	}

	public BottomSheetAdapter(Context context, List<SheetItem> list) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		objectList = list;
	}

	@Override
	public int getCount() {
		return objectList.size();
	}

	@Override
	public Object getItem(int position) {
		return objectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bottom_sheet_list_item, parent, false);
			holder = new ViewHolder();
			holder.sheetText = ((TextView) convertView.findViewById(R.id.sheet_item_text));
			holder.sheetIcon = ((ImageView) convertView.findViewById(R.id.sheet_item_icon));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SheetItem sheetItem = objectList.get(position);
		// getTitleRes is a string resource id, so this uses the setText overload that looks the
		// text up in resources.
		holder.sheetText.setText(sheetItem.getTitleRes());
		// 0 is never a valid Android resource id, so it marks a sheet item that has no icon.
		if (sheetItem.getIconRes() == 0) {
			holder.sheetIcon.setVisibility(View.GONE);
		} else {
			// A recycled row hidden for a 0 icon is made visible again here.
			holder.sheetIcon.setVisibility(View.VISIBLE);
			holder.sheetIcon.setImageResource(sheetItem.getIconRes());
		}

		return convertView;
	}

	/**
	 * Immutable pair of resource ids describing one sheet row; passing 0 as iconRes gives a
	 * text-only row.
	 */
	public static class SheetItem {
		private int iconRes;
		private int titleRes;

		public SheetItem(int iconRes, int titleRes) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getTitleRes() {
			return titleRes;
		}
	}
}
