/*
 * Binds a list of PhotoEntry thumbnails into RecyclerView rows for the image-edit screen and marks
 * one row as current by showing a mask and a remove button on it. Thumbnails are loaded through an
 * ImageLoader at FileUtils.DEFAULT_THUMBNAIL_SIZE. Tapping a thumbnail moves the activity's
 * ViewPager to that item and moves the highlight, unless the activity reports it is in draw state.
 * The highlight is kept in currentPosition and applied to each row as it attaches; rows already on
 * screen are updated directly through the activity's RecyclerView.
 */
package com.zalrebex.wispapp.screens.sms.gallery.imageedit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.wispapp.screens.sms.gallery.ImageLoader;
import com.zalrebex.wispapp.screens.sms.gallery.model.ImageLoadRequest;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.core.util.FileUtils;

import java.util.List;

public class ImageEditRecyclerAdapter extends RecyclerView.Adapter<ImageEditRecyclerAdapter.ThumbnailViewHolder> {


    private ZangiImageEditActivity activity;
    private List<PhotoEntry> photos;
    private ImageLoader imageLoader;
    /**
     * Adapter position of the highlighted thumbnail; it starts at 0, which matches the first
     * entry.
     */
    private int currentPosition = 0;
    /**
     * Stays true until position 0 is bound for the first time, so the initial highlight is drawn
     * only once.
     */
    private boolean firstLoad = true;

    public ImageEditRecyclerAdapter(ZangiImageEditActivity activity, List<PhotoEntry> photos) {
        this.activity = activity;
        this.photos = photos;
        imageLoader = new ImageLoader(this.activity, DisplayUtils.dpToPx(100));
    }

    /**
     * Only replaces the list reference. The adapter must still be notified before rows rebind, and
     * currentPosition is kept as it is.
     */
    public void setPhotos(List<PhotoEntry> photos) {
        this.photos = photos;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onViewAttachedToWindow(ThumbnailViewHolder holder) {
        // Runs each time a row comes on screen, so a recycled row shows the highlight for its
        // current position and not what its previous item showed.
        updateItemVisibility(holder);
    }

    /**
     * The old highlight is cleared before the new one is shown. If position equals
     * currentPosition, the second call shows it again and the row stays highlighted. Rows without
     * a view are skipped here and are corrected when they attach.
     */
    public void setCurrentPosition(int position) {
        setThumbnailVisibility(currentPosition, View.GONE);
        setThumbnailVisibility(position, View.VISIBLE);
        currentPosition = position;
    }

    public void setThumbnailVisibility(int layoutPosition, int visibility) {
        // findViewHolderForAdapterPosition returns null for an item that has no laid-out view,
        // hence the null check.
        ThumbnailViewHolder itemViewHolder = (ThumbnailViewHolder) activity.getMyRecyclerView().findViewHolderForAdapterPosition(layoutPosition);
        if (itemViewHolder != null) {
            itemViewHolder.thumbnailMask.setVisibility(visibility);
            itemViewHolder.removeButton.setVisibility(visibility);
        }
    }

    public ThumbnailViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_edit_recycler_item, parent, false);
        return new ThumbnailViewHolder(itemView);
    }

    /**
     * The click listener captures the position at bind time and keeps it until the row is bound
     * again.
     */
    public void bindItem(ThumbnailViewHolder holder, final int position) {
        final PhotoEntry entry = photos.get(position);
        imageLoader.displayImage(new ImageLoadRequest(entry.path, FileUtils.DEFAULT_THUMBNAIL_SIZE, FileUtils.DEFAULT_THUMBNAIL_SIZE), holder.thumbnail, R.drawable.deletet_file);

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the activity is in draw state, taps change neither the pager page nor the
                // highlight.
                if (!activity.getIsInDrawState()) {
                    activity.getMyViewPager().setCurrentItem(position);
                    activity.getImageEditRecyclerAdapter().setCurrentPosition(position);
                }
            }
        });
        // Highlights the first row on its first bind only; after that, onViewAttachedToWindow
        // applies the highlight from currentPosition.
        if (firstLoad && position == 0) {
            firstLoad = false;
            holder.thumbnailMask.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        }

    }

    public void updateItemVisibility(ThumbnailViewHolder holder) {
        if (holder.getLayoutPosition() != currentPosition) {
            holder.thumbnailMask.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.thumbnailMask.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        // Forwards to the base implementation, because the overridden onViewAttachedToWindow calls
        // only this method.
        super.onViewAttachedToWindow(holder);
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private ImageView thumbnailMask;
        private ImageView removeButton;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail_imageView);
            thumbnailMask = (ImageView) itemView.findViewById(R.id.thumbnail_imageView_mask);
            removeButton = (ImageView)itemView.findViewById(R.id.remove_btn);
            // Every remove button shares the activity's mClickListener, and its value is read when
            // each holder is created.
            removeButton.setOnClickListener(activity.mClickListener);
        }
    }
}
