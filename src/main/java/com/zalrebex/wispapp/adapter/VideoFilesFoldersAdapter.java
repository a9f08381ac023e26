/*
 * Shows video albums as rows with a cover thumbnail, the album name and the album's video count.
 * The album list is the caller's list, held by reference. Each row's three views are cached in an
 * AlbumViewHolder kept in the view tag.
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
import com.zalrebex.wispapp.screens.sms.gallery.VideoFilesFoldersFragment.AlbumEntry;
import com.zalrebex.wispapp.screens.thumbs.VideoThumbnailLoader;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<AlbumEntry> albumsSorted = null;
	private VideoThumbnailLoader albumsThumbnailsLoader;

	public VideoFilesFoldersAdapter(Context context, ArrayList<AlbumEntry> albumEntries) {
		mContext = context;
		albumsSorted = albumEntries;
		albumsThumbnailsLoader = new VideoThumbnailLoader(mContext);
	}

	/**
	 * Every row is enabled and can be clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public int getCount() {
		return albumsSorted.size();
	}

	@Override
	public AlbumEntry getItem(int i) {
		return albumsSorted.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids equal positions, and hasStableIds reports them as stable.
		return i;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		AlbumViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.photo_picker_album_layout, viewGroup, false);
			holder = new AlbumViewHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.media_photo_image);
			holder.albumName = (TextView) view.findViewById(R.id.album_name);
			holder.albumCount = (TextView) view.findViewById(R.id.album_count);
			view.setTag(holder);
		} else {
			holder = (AlbumViewHolder) view.getTag();
		}
		AlbumEntry entry = albumsSorted.get(i);
		// A thumbnail is loaded only when the cover and its path exist; otherwise a recycled row
		// keeps the image it last showed.
		if (entry.cover != null && entry.cover.path != null) {
			albumsThumbnailsLoader.displayImage(entry.cover, holder.thumbnail, R.drawable.def_imade_tumb);
		}
		holder.albumName.setText(entry.name);
		// The count is the size of the album's video list, turned into text by string
		// concatenation so that setText gets a string rather than an int resource id.
		holder.albumCount.setText("" + entry.videos.size());

		return view;
	}

	@Override
	public boolean isEmpty() {
		// A null list counts as empty here.
		return albumsSorted == null || albumsSorted.isEmpty();
	}

	static class AlbumViewHolder {
		ImageView thumbnail;
		TextView albumName;
		TextView albumCount;
	}
}
