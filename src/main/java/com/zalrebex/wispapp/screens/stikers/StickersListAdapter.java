/*
 * Binds StickerListItem rows through a ViewHolder kept in each row's tag. The state text is picked
 * from the sticker manager's installed package and the item's free and purchased flags, in that
 * priority. Avatars come from the manager's avatar path; when the file is missing the row shows a
 * placeholder and asks the manager to download it. update replaces the contents of the adapter's
 * own list in place.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the sticker market list: avatar, name and price or state (free, purchased,
 * downloaded) of each package. A missing avatar is downloaded; the list is refreshed by the
 * download broadcast.
 */
public class StickersListAdapter extends BaseAdapter {
    private final Context context;
    private final Activity activity;
    private final List<StickerListItem> stickers;

    public StickersListAdapter(Context context, Activity activity, ArrayList<StickerListItem> stickers) {
        this.context = context;
        this.activity = activity;
        this.stickers = stickers;
    }

    /**
     * When the same list instance is passed in, clearing it would empty the source before addAll,
     * leaving no rows; the copy is skipped and only the refresh runs.
     */
    public void update(List<StickerListItem> items) {
        if (items != stickers) {
            stickers.clear();
            stickers.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public StickerListItem getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with attachToRoot false, because the list view attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.stickers_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.bucket_avatar_image_view);
            holder.name = (TextView) convertView.findViewById(R.id.bucet_name);
            holder.price = (TextView) convertView.findViewById(R.id.bucet_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StickerListItem item = getItem(position);
        StickerManager stickerManager = WispEngine.getInstance().getStickerManager();
        holder.name.setText(item.getName());

        // The state is chosen in priority order: an enabled installed package shows "downloaded"
        // even when the item is also free or purchased; then free, then purchased, and only
        // otherwise the price text.
        ServerConfig pack = stickerManager.getStickerPackage(item.getStickerPackageId());
        if (pack != null && pack.isEnabled()) {
            holder.price.setText(R.string.downloaded_title);
        } else if (Boolean.TRUE.equals(item.getFree())) {
            holder.price.setText(R.string.free_title);
        } else if (Boolean.TRUE.equals(item.getPurchased())) {
            holder.price.setText(R.string.purchased_title);
        } else {
            holder.price.setText(item.getPrice());
        }

        // The avatar file is looked up by the package id turned into a string.
        File avatar = new File(stickerManager.getAvatarPath(item.getStickerPackageId() + ""));
        if (avatar.exists()) {
            holder.avatar.setImageBitmap(BitmapFactory.decodeFile(avatar.getAbsolutePath()));
        } else {
            // The placeholder covers the recycled row until the download broadcast refreshes the
            // list and this row is bound again.
            holder.avatar.setImageResource(R.drawable.def_imade_tumb);
            if (!stickerManager.isDownloading("avatar.png")) {
                // The download folder is the package id followed by the screen density's folder
                // name, and the file is "avatar.png".
                stickerManager.downloadFile(item.getStickerPackageId() + FileUtils.getDensityFolder(activity), "avatar.png", "");
            }
        }
        return convertView;
    }

    /**
     * Holds the row's three child views so they are looked up once, when the row is inflated.
     */
    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView price;
    }
}
