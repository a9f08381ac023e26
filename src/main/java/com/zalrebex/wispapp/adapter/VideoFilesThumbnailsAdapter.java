/*
 * Shows one thumbnail cell per video entry from the caller's list, held by reference, and caches
 * each cell's image view in a ThumbnailViewHolder kept in the view tag.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.wispapp.screens.thumbs.VideoThumbnailLoader;

import java.util.ArrayList;

public class VideoFilesThumbnailsAdapter extends BaseAdapter {
	private ArrayList<VideoEntry> videos;
	private Context mContext;
	private VideoThumbnailLoader thumbnailLoader;

	public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoEntry> videoEntries) {
		mContext = context;
		// The list is not copied, so the caller and this adapter share the same entries.
		videos = videoEntries;
		thumbnailLoader = new VideoThumbnailLoader(mContext);
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int i) {
		return videos.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids equal positions.
		return i;
	}

	@Override
	public int getViewTypeCount() {
		// All cells share one layout, so any recycled view fits any position.
		return 1;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ThumbnailViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.video_file_thumb_item, viewGroup, false);
			holder = new ThumbnailViewHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.video_thumb_image);
			view.setTag(holder);
		} else {
			holder = (ThumbnailViewHolder) view.getTag();
		}
		// Entries with a null value or null path are skipped, which leaves a recycled cell with
		// the thumbnail it showed before.
		if (videos.get(i) != null && videos.get(i).path != null) {
			// The loader gets the whole VideoEntry, with the default thumbnail drawable as its
			// third argument.
			thumbnailLoader.displayImage(videos.get(i), holder.thumbnail, R.drawable.def_imade_tumb);
		}
		return view;
	}

	static class ThumbnailViewHolder {
		ImageView thumbnail;
	}

}
