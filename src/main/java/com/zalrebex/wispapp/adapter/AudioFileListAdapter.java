/*
 * Lists audio file items, each row showing a fixed audio icon, the item's display name and its
 * size formatted by FileUtils. Rows are recycled through a static ViewHolder kept in the view tag.
 * Every row is enabled and uses its position as its id.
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
import com.zalrebex.wispapp.model.AudioFileItem;
import com.zalrebex.zangi.core.util.FileUtils;

import java.util.List;

public class AudioFileListAdapter extends BaseAdapter {

	private List<AudioFileItem> filesList = null;

	private Context mContext;

	public AudioFileListAdapter(Context context, List<AudioFileItem> fileList) {
		mContext = context;
		this.filesList = fileList;

	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return filesList.size();
	}

	@Override
	public Object getItem(int position) {
		return filesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against the parent without attaching gives the row the parent's layout
			// parameters and leaves adding it to the list view.
			view = inflater.inflate(R.layout.audio_file_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.fileImage = (ImageView) view
					.findViewById(R.id.file_image);
			viewHolder.fileName = (TextView) view.findViewById(R.id.file_name);
			viewHolder.fileSize = (TextView) view.findViewById(R.id.file_size);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		AudioFileItem fileItem = filesList.get(position);
		viewHolder.fileImage.setImageResource(R.drawable.audio_msg);
		viewHolder.fileName.setText(fileItem.getDisplayName());
		// The size is held as a string and must be a plain decimal number: "2048" parses to 2048
		// and is then formatted, while an empty or non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		String fileSize = FileUtils.formatFileSize(Long.parseLong(fileItem.getSize()),
				false);
		viewHolder.fileSize.setText(fileSize);

		return view;
	}

	static class ViewHolder {
		ImageView fileImage;
		TextView fileName;
		TextView fileSize;
	}

	@Override
	public boolean isEmpty() {
		// Reports empty for a null list as well as for an empty one.
		return filesList == null || filesList.isEmpty();
	}

}
