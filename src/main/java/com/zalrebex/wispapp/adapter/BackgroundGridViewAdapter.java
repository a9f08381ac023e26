/*
 * Fills a grid with background thumbnails, loading each image through BackgroundLoader. A
 * selection overlay appears on the item whose name matches the background name given at
 * construction. That name has no setter, so it stays fixed for the adapter's life.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.BackgroundItem;
import com.zalrebex.wispapp.screens.thumbs.BackgroundLoader;

import java.util.ArrayList;

public class BackgroundGridViewAdapter extends ArrayAdapter<BackgroundItem> {
	private Context context;
	private int layoutResourceId;
	private ArrayList<BackgroundItem> data = new ArrayList<BackgroundItem>();
	private BackgroundLoader backgroundLoader;
	private String selectedBackground;

	public BackgroundGridViewAdapter(Context context, int layoutResourceId, ArrayList<BackgroundItem> data, String selectedBackground) {
		// The same list is handed to the superclass, which supplies the count, and is also kept
		// here for getView's lookups.
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.selectedBackground = selectedBackground;
		backgroundLoader = new BackgroundLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			// The context must be an Activity, since any other Context makes this cast fail.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.itemImage = (ImageView) row.findViewById(R.id.item_image);
			holder.itemImageSelect = (ImageView) row.findViewById(R.id.item_image_select);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		BackgroundItem backgroundItem = data.get(position);
		backgroundLoader.displayImage(backgroundItem.getImagePath(), holder.itemImage, R.drawable.deletet_file);

		// selectedBackground must not be null because equals is called on it, and each recycled
		// row has its overlay reset by one branch or the other.
		if (selectedBackground.equals(backgroundItem.getName())) {
			holder.itemImageSelect.setVisibility(View.VISIBLE);
		} else {
			holder.itemImageSelect.setVisibility(View.GONE);
		}
		return row;
	}

	private class ViewHolder {
		ImageView itemImage;
		ImageView itemImageSelect;
	}
}
