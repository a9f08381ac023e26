/*
 * Feeds a grid of photo and video thumbnails and tracks which of them the user has picked. A tap
 * on a cell either deselects it or runs trySelect. trySelect enforces the selection rules: at most
 * DisplayUtils.getMaxSelectedCount() items, and either photos or a single video, never both.
 * photoCount and videoCount mirror selectedItems by type and must stay in step with it, which is
 * why clearSelection resets all three together. Every tap reports the selection to the
 * GalleryListener. The FloatingButtonListener is told VISIBLE when the first photo is picked and
 * GONE when the last photo leaves or the selection is cleared.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.wispapp.screens.thumbs.PhotoThumbLoader;
import com.zalrebex.wispapp.screens.thumbs.VideoThumbnailLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.HasType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType. They are compile-time constants, which lets
     * them serve as case labels in onCreateViewHolder and onBindViewHolder.
     */
    private final int viewTypePhoto = 0;
    private final int viewTypeVideo = 1;

    /**
     * Per-type counts of selectedItems; trySelect reads them to stop a video from joining photos
     * or a second video.
     */
    private int videoCount = 0;
    private int photoCount = 0;

    private Activity activity;
    private GalleryFragment.GalleryListener listener;
    private PhotoThumbLoader photoLoader;
    private VideoThumbnailLoader videoLoader;
    private GalleryFragment.FloatingButtonListener visibilityListener;

    /**
     * Replaced wholesale by setItems. selectedItems holds references to these items and membership
     * is tested with contains, so it relies on the items' equals.
     */
    private List<HasType> items = new ArrayList<>();
    private List<HasType> selectedItems = new ArrayList<>();

    /**
     * Result of trySelect. The click handler turns the three limit values into toasts, while
     * ADDED_UNSUCCESSFUL shows nothing.
     */
    private enum SelectionResult {
        MAX_COUNT_LIMIT,
        VIDEO_WITH_PHOTO_LIMIT,
        VIDEO_WITH_VIDEO_LIMIT,
        ADDED_SUCCESSFUL,
        ADDED_UNSUCCESSFUL
    }

    public GalleryAdapter(
            Activity activity,
            GalleryFragment.GalleryListener listener,
            GalleryFragment.FloatingButtonListener visibilityListener) {
        photoLoader = new PhotoThumbLoader(activity, FileUtils.DEFAULT_THUMBNAIL_SIZE);
        videoLoader = new VideoThumbnailLoader(activity);
        this.activity = activity;
        this.listener = listener;
        this.visibilityListener = visibilityListener;
    }

    private GalleryFragment.GalleryListener getListener() {
        return listener;
    }

    /**
     * The list is stored as given, not copied, and the whole grid is rebound; the current
     * selection is kept even for items missing from the new list.
     */
    public void setItems(List<HasType> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so callers see later changes. Edits made through it do not update
     * photoCount or videoCount.
     */
    public List<HasType> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Resets the counters and the list together so trySelect starts from an empty state, then
     * tells the listener, hides the edit button and redraws every cell unselected.
     */
    public void clearSelection() {
        videoCount = 0;
        photoCount = 0;
        selectedItems.clear();
        getListener().onSelectionChanged(selectedItems);
        visibilityListener.onVisibilityChanged(View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Types other than photo or video fall through to 0 and get the photo layout.
        HasType itemType = items.get(position);

        int viewType = 0;
        switch (itemType.getType()) {
            case PHOTO_ENTRY:
                viewType = this.viewTypePhoto;
                break;
            case VIDEO_ENTRY:
                viewType = this.viewTypeVideo;
                break;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // VideoViewHolder extends PhotoViewHolder, so both branches fit this variable; a viewType
        // other than the two codes returns null.
        PhotoViewHolder photoViewHolder = null;
        switch (viewType) {
            case viewTypePhoto:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View parentView = inflater.inflate(R.layout.chat_gallery_adapter_item, parent, false);
                photoViewHolder = new PhotoViewHolder(parentView);
                break;
            case viewTypeVideo:
                LayoutInflater inflaterVideo = LayoutInflater.from(parent.getContext());
                View parentVideoView = inflaterVideo.inflate(R.layout.chat_gallery_adapter_video_item, parent, false);
                photoViewHolder = new VideoViewHolder(parentVideoView);
                break;
        }
        return photoViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HasType item = items.get(position);

        // Both holder kinds are PhotoViewHolder, so the image, check icon and mask are reached the
        // same way; only video cells also get a duration label.
        final PhotoViewHolder innerHolder = (PhotoViewHolder) holder;

        switch (holder.getItemViewType()) {
            case viewTypePhoto:
                photoLoader.displayImage(item, innerHolder.getImageView(), R.drawable.def_imade_tumb);
                break;
            case viewTypeVideo:
                videoLoader.displayImage(item, innerHolder.getImageView(), R.drawable.def_imade_tumb);

                // A video-type cell must hold a VideoEntry for this cast; FileUtils formats its
                // duration for the label.
                VideoEntry entry = (VideoEntry) item;
                VideoViewHolder vh = (VideoViewHolder) holder;
                vh.durationView.setText(FileUtils.formatDuration(entry.getDuration()));
                break;
        }

        // Used only for the initial look set at the end of this method; the click handler checks
        // selectedItems again because the selection may have changed since binding.
        final boolean isSelected = selectedItems.contains(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays false for every rejected selection, so the cell is drawn unselected after
                // the toast.
                boolean selected = false;

                if (selectedItems.contains(item)) {
                    // deselect returns true when the item was removed, which makes selected false.
                    selected = !deselect(item);
                } else {
                    SelectionResult selectionResult = trySelect(item);
                    switch (selectionResult) {
                        case ADDED_SUCCESSFUL:
                            selected = true;
                            break;
                        case VIDEO_WITH_PHOTO_LIMIT:
                            BaseActionFragment.showContextToastResId(ZangiApplication.getContext(), R.string.gallery_image_or_video_limit);
                            break;
                        case VIDEO_WITH_VIDEO_LIMIT:
                            BaseActionFragment.showContextToastResId(ZangiApplication.getContext(), R.string.gallery_video_limit);
                            break;
                        case MAX_COUNT_LIMIT:
                            int maxSelectedCount = DisplayUtils.getMaxSelectedCount();
                            // The string resource takes the limit as a format argument and is
                            // formatted with the device locale.
                            String msg = String.format(Locale.getDefault(), ZangiApplication.getContext().getString(R.string.gallery_selected_items_limit), maxSelectedCount);
                            BaseActionFragment.showContextToast(ZangiApplication.getContext(), msg);
                            break;
                    }
                }

                // The listener gets the live selectedItems list after every tap, rejected ones
                // included.
                if (getListener() != null) {
                    getListener().onSelectionChanged(selectedItems);
                }

                // Only the tapped cell is restyled, which is enough because one tap changes at
                // most one item.
                if (selected) {

                    innerHolder.getSelectedIcon().setImageResource(R.drawable.check_box_checked);
                    innerHolder.getSelectedMask().setVisibility(View.VISIBLE);
                } else {

                    innerHolder.getSelectedIcon().setImageResource(android.R.color.transparent);
                    innerHolder.getSelectedMask().setVisibility(View.GONE);
                }
            }
        });

        // Recycled holders still show the previous item's state, so both states are set explicitly
        // on every bind.
        if (isSelected) {

            innerHolder.getSelectedIcon().setImageResource(R.drawable.check_box_checked);
            innerHolder.getSelectedMask().setVisibility(View.VISIBLE);
        } else {

            innerHolder.getSelectedIcon().setImageResource(android.R.color.transparent);
            innerHolder.getSelectedMask().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes the item from the selection. It returns false if the item was not selected, and
     * then leaves the counters unchanged.
     */
    private boolean deselect(HasType item) {
        // Only removing a photo can hide the edit button, and only when it was the last photo;
        // removing a video changes its counter alone.
        boolean result = selectedItems.remove(item);

        if (result) {
            switch (item.getType()) {
                case PHOTO_ENTRY:
                    photoCount--;
                    if (photoCount == 0) {
                        visibilityListener.onVisibilityChanged(View.GONE);
                    }
                    break;
                case VIDEO_ENTRY:
                    videoCount--;
                    break;
            }
        }
        return result;
    }

    /**
     * The total limit is checked before the type rules. Example with a limit of 10: with 3 photos
     * selected, tapping a video gives VIDEO_WITH_PHOTO_LIMIT. With 1 video selected, a photo gives
     * VIDEO_WITH_PHOTO_LIMIT and a second video gives VIDEO_WITH_VIDEO_LIMIT. With 10 items of any
     * kind, the result is MAX_COUNT_LIMIT whatever the tapped type.
     */
    private SelectionResult trySelect(HasType item) {
        SelectionResult result;
        int maxCount = DisplayUtils.getMaxSelectedCount();
        if ((selectedItems.size()) >= maxCount) {
            result = SelectionResult.MAX_COUNT_LIMIT;
        } else {
            switch (item.getType()) {
                case PHOTO_ENTRY:
                    if (videoCount != 0) {
                        result = SelectionResult.VIDEO_WITH_PHOTO_LIMIT;
                    } else {
                        // The first photo picked sends VISIBLE so the edit button appears; later
                        // photos only raise the count.
                        if (selectedItems.add(item)) {
                            switch (item.getType()) {
                                case PHOTO_ENTRY:
                                    if (photoCount == 0) {
                                        visibilityListener.onVisibilityChanged(View.VISIBLE);
                                    }
                                    photoCount++;
                                    break;
                                case VIDEO_ENTRY:
                                    videoCount++;
                                    break;
                            }
                            result = SelectionResult.ADDED_SUCCESSFUL;
                        } else {
                            result = SelectionResult.ADDED_UNSUCCESSFUL;
                        }
                    }
                    break;
                case VIDEO_ENTRY:
                    if (photoCount != 0) {
                        result = SelectionResult.VIDEO_WITH_PHOTO_LIMIT;
                    } else {
                        if (videoCount != 0) {
                            result = SelectionResult.VIDEO_WITH_VIDEO_LIMIT;
                        } else {
                            // A video is accepted only when nothing is selected yet, since photos
                            // and another video were both ruled out above.
                            if (selectedItems.add(item)) {
                                switch (item.getType()) {
                                    case PHOTO_ENTRY:
                                        if (photoCount == 0) {
                                            visibilityListener.onVisibilityChanged(View.VISIBLE);
                                        }
                                        photoCount++;
                                        break;
                                    case VIDEO_ENTRY:
                                        videoCount++;
                                        break;
                                }
                                result = SelectionResult.ADDED_SUCCESSFUL;
                            } else {
                                result = SelectionResult.ADDED_UNSUCCESSFUL;
                            }
                        }
                    }
                    break;
                // Any other item type is refused and reported as VIDEO_WITH_PHOTO_LIMIT, which
                // shows the image-or-video toast.
                default:
                    result = SelectionResult.VIDEO_WITH_PHOTO_LIMIT;
                    break;
            }
        }

        return result;
    }

    /**
     * Shared holder for both cell layouts, so the ids image_view, image_view_selected_mask and
     * selected_icon must exist in each layout.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private ImageView selectedIconView;
        private ImageView selectedMaskView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            setImageView((ImageView) itemView.findViewById(R.id.image_view));
            setSelectedMask((ImageView) itemView.findViewById(R.id.image_view_selected_mask));
            setSelectedIcon((ImageView) itemView.findViewById(R.id.selected_icon));
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }

        public ImageView getSelectedIcon() {
            return selectedIconView;
        }

        public ImageView getSelectedMask() {
            return selectedMaskView;
        }

        public void setSelectedIcon(ImageView selectedIcon) {
            this.selectedIconView = selectedIcon;
        }

        public void setSelectedMask(ImageView selectedMask) {
            this.selectedMaskView = selectedMask;
        }
    }

    /**
     * Adds the duration label, looked up only in the video layout.
     */
    private class VideoViewHolder extends PhotoViewHolder {
        private TextView durationView;

        VideoViewHolder(View itemView) {
            super(itemView);
            durationView = (TextView) itemView.findViewById(R.id.video_duration_tv);
        }
    }
}
