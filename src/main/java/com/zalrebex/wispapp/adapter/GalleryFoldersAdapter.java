/*
 * Shows one row per photo album with a cover thumbnail, the album name and its photo count. The
 * album list passed in is kept by reference, and thumbnails come from a PhotoThumbLoader created
 * once per adapter, which is given the cover photo, the target image view and a fallback drawable.
 * Rows are reused through a holder kept in the view tag.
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
import com.zalrebex.wispapp.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.wispapp.screens.thumbs.PhotoThumbLoader;

import java.util.ArrayList;

public class GalleryFoldersAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied; isEmpty also reports true when it is null.
     */
    private ArrayList<AlbumEntry> albumsSorted = null;
    private PhotoThumbLoader albumsThumbnailsLoader;

    public GalleryFoldersAdapter(Context context, ArrayList<AlbumEntry> list) {
        mContext = context;
        albumsSorted = list;
        albumsThumbnailsLoader = new PhotoThumbLoader(mContext);
    }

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
    public Object getItem(int position) {
        return null;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;

        GalleryFoldersViewHolder holder = null;
        // A null view means there is nothing to recycle, so a new row is inflated with the
        // parent's layout params but not attached to it.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.photo_picker_album_layout, viewGroup, false);
            holder = new GalleryFoldersViewHolder();
            holder.thumbnail = (ImageView)v.findViewById(R.id.media_photo_image);
            holder.albumName = (TextView)v.findViewById(R.id.album_name);
            holder.albumCount = (TextView)v.findViewById(R.id.album_count);
            v.setTag(holder);
        } else {
            holder = (GalleryFoldersViewHolder) v.getTag();
        }

        AlbumEntry album = albumsSorted.get(i);

        // Albums with no cover or no cover path load nothing and show the default thumbnail.
        if (album.coverPhoto != null && album.coverPhoto.path != null) {
            albumsThumbnailsLoader.displayImage(album.coverPhoto, holder.thumbnail, R.drawable.def_imade_tumb);
        } else {
            holder.thumbnail.setImageResource(R.drawable.def_imade_tumb);
        }

        holder.albumName.setText(album.bucketName);
        // The count is the size of the album's photo list, turned into a string so setText shows
        // it as text instead of treating the int as a resource id.
        holder.albumCount.setText("" + album.photos.size());

        return v;
    }

    @Override
    public boolean isEmpty() {
        return albumsSorted == null || albumsSorted.isEmpty();
    }

    static class GalleryFoldersViewHolder {

        ImageView thumbnail;
        TextView albumName;
        TextView albumCount;

    }
}
