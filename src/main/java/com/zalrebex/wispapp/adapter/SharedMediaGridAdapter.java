/*
 * Fills a grid with one cell per shared file message and chooses each cell's picture by the
 * message type ordinal: a loaded thumbnail with or without a play button, a fixed voice image, or
 * a file-type icon. The message list is the caller's own list, held by reference, so changes to it
 * appear once the grid redraws. Each cell's image and play button views are cached in a
 * GridViewHolder stored in the view tag.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.thumbs.MessageThumbnailLoader;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.FileUtils;

import java.util.List;

public class SharedMediaGridAdapter extends BaseAdapter {
    private List<ZangiMessage> currentContactFileMessages;
    private LayoutInflater inflater;
    private MessageThumbnailLoader imageLoader;
    Context context;

    public SharedMediaGridAdapter(Context c, List<ZangiMessage> currentData) {
        context = c;
        inflater = LayoutInflater.from(context);
        // The list is not copied, so the caller and this adapter share one list.
        currentContactFileMessages = currentData;
        imageLoader = new MessageThumbnailLoader(context);
    }

    @Override
    public int getCount() {
        return currentContactFileMessages.size();
    }

    @Override
    public ZangiMessage getItem(int position) {
        return currentContactFileMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.shared_media_grid_item, parent, false);
            holder = new GridViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_thumbnail);
            holder.playButton = (ImageView) convertView.findViewById(R.id.play_button);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        ZangiMessage msg = currentContactFileMessages.get(position);
        // Each handled case sets the play button's visibility explicitly because cells are
        // recycled and may still carry the state of a previous message.
        switch (msg.getMsgTypeOrdinal()) {
            case 1:
                // Ordinals 1 and 2 load the same thumbnail from the whole message and differ only
                // in whether the play button shows.
                imageLoader.displayImage(msg, holder.thumbnail, R.drawable.deletet_file);
                holder.playButton.setVisibility(View.GONE);
                break;
            case 2:
                imageLoader.displayImage(msg, holder.thumbnail, R.drawable.deletet_file);
                holder.playButton.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.thumbnail.setImageResource(R.drawable.voice_msg_media);
                holder.playButton.setVisibility(View.GONE);
                break;
            case 6:
                // The icon comes from the file type stored on the message's file info, mapped to a
                // FileExtensionType.
                FileExtensionType fileType = FileUtils.getFileExtensionType(msg.getZangiFileInfo().getFileType());
                UiUtils.setFileMediaIconBackground(holder.thumbnail, fileType);
                holder.playButton.setVisibility(View.GONE);
                break;
            // Any other ordinal changes nothing, so a recycled cell keeps the image and play
            // button of the message it showed before.
            default:
                break;
        }
        return convertView;
    }

    public class GridViewHolder {
        ImageView thumbnail;
        ImageView playButton;
    }
}
