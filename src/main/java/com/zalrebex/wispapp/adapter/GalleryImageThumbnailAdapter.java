/*
 * Fills a photo grid with thumbnails and marks the photos the host currently lists as selected
 * with a white overlay and a check icon. getView builds or reuses a cell, loads its thumbnail,
 * then applies the selection state; updateItem lets callers repaint one photo's selection in place
 * instead of redrawing the whole grid. The grid view is held so that updateItem can find the
 * on-screen cell for a photo.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.wispapp.screens.thumbs.PhotoThumbLoader;

import java.util.ArrayList;

public class GalleryImageThumbnailAdapter extends BaseAdapter{

    private Context mContext;
    ArrayList<PhotoEntry> photos;
    private GalleryHost screenManager;
    /**
     * Used only by updateItem to map a photo's position to the cell currently shown for it.
     */
    private GridView mTumbGrid;
    private PhotoThumbLoader thumbnailLoader;

    public GalleryImageThumbnailAdapter(GalleryHost screenManager, Context context, ArrayList<PhotoEntry> list, GridView gridview) {
        mContext = context;
        mTumbGrid = gridview;
        this.screenManager = screenManager;
        photos = list;
        thumbnailLoader = new PhotoThumbLoader(mContext);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public PhotoEntry getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getThumbnailView(position, convertView, parent, photos.get(position));
    }

    private View getThumbnailView(int position, View convertView, ViewGroup parent, PhotoEntry item) {
        final GalleryThumbnailViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new GalleryThumbnailViewHolder();
            view = buildThumbnailView(item, holder, parent, position);
            view.setTag(holder);
        } else {
            holder = (GalleryThumbnailViewHolder) convertView.getTag();
            view = convertView;
        }
        // Both steps run for new and recycled cells alike, since a recycled cell still shows the
        // previous photo and its selection.
        fillThumbnailView(item, holder, position);
        updateThumbnailSelection(item, holder, position);
        return view;
    }

    private View buildThumbnailView(PhotoEntry item, GalleryThumbnailViewHolder holder, ViewGroup parent, int position) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.batter_image_adapter, parent, false);
        holder.thumbImage = (ImageView) view.findViewById(R.id.thumbImage);
        holder.selectedImage = (ImageView) view.findViewById(R.id.selected_image);
        holder.selectedIcon = (ImageView) view.findViewById(R.id.selected_icon);

        holder.thumbImage.invalidate();
        holder.selectedImage.invalidate();
        view.setTag(holder);

        return view;
    }

    private void fillThumbnailView(PhotoEntry item, GalleryThumbnailViewHolder holder, int position){
        thumbnailLoader.displayImage(item, holder.thumbImage, R.drawable.def_imade_tumb);
    }

    private void updateThumbnailSelection(PhotoEntry item, final GalleryThumbnailViewHolder holder, int position){

        // Selection is decided by membership in the host's selected collection, so it depends on
        // that collection's contains and on the photo's equality.
        if (screenManager.getSelectedImages().contains(item)) {
            // The overlay has alpha 0x88, a partly see-through white; the unselected color below
            // has alpha zero, so no overlay is visible.
            holder.selectedImage.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedImage.setBackgroundColor(Color.parseColor("#001976D1"));
            holder.selectedIcon.setVisibility(View.GONE);
        }
        holder.thumbImage.invalidate();
        holder.selectedImage.invalidate();
    }

    public void updateItem(PhotoEntry item) {
        if (item == null)
            return;

        // Finds the photo by equals; a photo not in the list is ignored.
        int index = photos.indexOf(item);
        if (index < 0)
            return;

        try {
            // Child views are numbered from the first visible position: photo index 12 with first
            // visible position 10 is child 2. For a photo off screen the index falls outside the
            // children, getChildAt returns null and nothing is repainted.
            View view = mTumbGrid.getChildAt(index - mTumbGrid.getFirstVisiblePosition());
            if (view != null) {
                GalleryThumbnailViewHolder holder = (GalleryThumbnailViewHolder) view.getTag();
                updateThumbnailSelection(item, holder, index);
            }
        } catch (Exception e) {
            // Any failure while repainting one cell falls back to redrawing the whole grid.
            notifyDataSetChanged();
        }
    }

    static class GalleryThumbnailViewHolder {

        ImageView thumbImage;
        ImageView selectedImage;
        ImageView selectedIcon;

    }
}
