/*
 * Shows the gallery images picked for sending as a swipeable pager of large previews with editable
 * captions, above a grid of thumbnails that ends in an add tile while the selection is below the
 * host's maximum. Tapping a thumbnail moves the pager and the grid highlight together, and tapping
 * the add tile sends the host back to the image and video tabs. Every selection fact comes from
 * the GalleryHost: the selected list, the maximum count, the destination number and the group
 * flag. The send menu item builds one image message per selected entry on a background executor
 * and closes the activity at once.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.SelectionListener;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryScreen;
import com.zalrebex.wispapp.screens.sms.gallery.model.ImageLoadRequest;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.wispapp.screens.thumbs.PhotoThumbLoader;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.HasType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFileSendFragment extends Fragment {

    private ViewPager viewPager;

    private GridView gridView;
    private SelectedImagesPagerAdapter pagerAdapter;
    private ThumbnailGridAdapter thumbnailAdapter;

    /**
     * Every use goes through getSelectionManager(), which returns this field as it stands.
     */
    private GalleryHost selectionManager;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            thumbnailAdapter.setSelectedItemPosition(position);
        }
    };

    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onSelectionChanged(Object entry, boolean add) {
            pagerAdapter.notifyDataSetChanged();
            if (add) {
                thumbnailAdapter.addItem((PhotoEntry) entry);
            } else {
                thumbnailAdapter.removeItem((PhotoEntry) entry);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.image_file_send_fragment, container, false);
        // Without this flag onCreateOptionsMenu is never called, so the send item would not
        // appear.
        setHasOptionsMenu(true);

        //Set visibility
        getSelectionManager().setBottomSelectionViewVisibility(false);


        viewPager = (ViewPager) result.findViewById(R.id.view_pager);
        gridView = (GridView) result.findViewById(R.id.grid_view);

        List selectedImages = getSelectionManager().getSelectedImages();

        // The pager works on the host's own list, while the grid gets a copy that setItems can
        // extend with the add tile. Photos keep the same order in both, so a grid index of a photo
        // is also its pager index.
        pagerAdapter = new SelectedImagesPagerAdapter((ArrayList) selectedImages, getContext());
        thumbnailAdapter = new ThumbnailGridAdapter(getContext());
        thumbnailAdapter.setItems(new ArrayList<HasType>(selectedImages));

        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one attached, so their previews and caption
        // fields are not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);

        gridView.setAdapter(thumbnailAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HasType item = thumbnailAdapter.getItem(position);
                switch (item.getType()) {
                    case PHOTO_ENTRY:
                        // The change listener is detached while the page is set from code, so this
                        // jump is not reported back to it. It is attached again after the grid
                        // highlight is updated.
                        viewPager.removeOnPageChangeListener(pageChangeListener);
                        viewPager.setCurrentItem(position);
                        thumbnailAdapter.setSelectedItemPosition(position);
                        viewPager.addOnPageChangeListener(pageChangeListener);
                        break;
                    case ADD_NEW_ITEM:
                        // No extra data is passed when going back to the tabs screen.
                        getSelectionManager().show(GalleryScreen.IMAGE_AND_VIDEO_TABS, null);
                        break;
                }
            }
        });
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_send_file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_item:
                // Messages are built and sent off the UI thread. Only doInBackground does real
                // work, and the other overrides just defer to the base class.
                AsyncTask<String, Void, Void> sendingTask = new AsyncTask<String, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        // The selected list is read when the task runs, so captions typed into the
                        // pager up to that moment are the ones sent.
                        for (PhotoEntry photoEntry : getSelectionManager().getSelectedImages()) {
                            // params[0] is the destination number passed to executeOnExecutor
                            // below. The host's group flag decides the kind of message built.
                            ZangiMessage image = MessagingService.createImageMessage(params[0], photoEntry.path, photoEntry.getCaption(), getSelectionManager().isForGroup());
                            WispEngine.getInstance().getMessagingService().sendFileMessage(image);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        finishSending(aVoid);
                    }

                    protected void finishSending(Void sendingCompleted){
                        super.onPostExecute(sendingCompleted);
                    }
                };


                // Runs on the application's own executor instead of AsyncTask's default one.
                sendingTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), getSelectionManager().getDestinationNumber());
                // The activity is closed without waiting for the sends to finish.
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public GalleryHost getSelectionManager() {
        return selectionManager;
    }

    public void setSelectionManager(GalleryHost selectionManager) {
        this.selectionManager = selectionManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so it hears selection
        // updates only while this screen is in front.
        getSelectionManager().registerUpdateEvent(selectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSelectionManager().unregisterUpdateEvent(selectionListener);
    }

    /**
     * Builds one page per selected PhotoEntry: a close button, a large preview and a caption field
     * bound to that entry.
     */
    private class SelectedImagesPagerAdapter extends PagerAdapter {

        private ArrayList<PhotoEntry> images;
        private Context context;
        /**
         * Load requests are cached by file path, so returning to a page reuses its earlier
         * request. Entries are never removed while the adapter lives.
         */
        private Map<String, ImageLoadRequest> infoCache = new HashMap<>();

        private ImageLoader imageLoader;

        public SelectedImagesPagerAdapter(ArrayList<PhotoEntry> images, Context context) {
            this.images = images;
            this.context = context;
            this.imageLoader = new ImageLoader(context, false);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return object == view;
        }

        public PhotoEntry getEntry(int position) {
            return images.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.gallery_selected_image_layout, container, false);
            ImageView closeButton = (ImageView) contentView.findViewById(R.id.close_button);
            ImageView imageView = (ImageView) contentView.findViewById(R.id.image_view);
            EditText descriptionEdit = (EditText) contentView.findViewById(R.id.description_edit_text);
            final PhotoEntry entry = getEntry(position);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal goes through the host. This adapter keeps no separate state that
                    // would need clearing here.
                    getSelectionManager().removeSelectedImage(entry);
                }
            });
            descriptionEdit.setText(entry.getCaption());
            // The watcher is added after setText, so filling in the stored caption does not write
            // it back. Each later edit updates the entry's caption, which doInBackground reads at
            // send time.
            descriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    entry.setCaption(s.toString());
                }
            });

            ImageLoadRequest imageLoadRequest = infoCache.get(entry.path);

            if(imageLoadRequest == null) {
                // The preview is requested as a square with THUMB_LARGE for both width and height.
                int previewSize = FileUtils.THUMB_LARGE;

                imageLoadRequest = new ImageLoadRequest(entry.path, previewSize, previewSize);
                infoCache.put(entry.path, imageLoadRequest);
            }

            // The deletet_file drawable is passed to the loader as the default image for this
            // view.
            imageLoader.displayImage(imageLoadRequest, imageView, R.drawable.deletet_file);
            container.addView(contentView);
            return contentView;
        }



        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of gallery_selected_image_layout to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object makes the ViewPager destroy and recreate
            // all pages when notifyDataSetChanged is called, so removed or reordered entries never
            // keep stale pages.
            return POSITION_NONE;
        }
    }

    /**
     * Grid adapter mixing PhotoEntry thumbnails with a single add tile. It keeps the tile only
     * while the item count is below the host's maximum, and masks the thumbnail at
     * current_position.
     */
    public class ThumbnailGridAdapter extends BaseAdapter {
        private ArrayList<HasType> items;
        private Context mContext;
        PhotoThumbLoader mImageLoader;
        /**
         * Index of the highlighted thumbnail. It starts at 0, so the first photo is masked until
         * the user picks another.
         */
        int current_position= 0;

        /**
         * A single sentinel item whose type is ADD_NEW_ITEM. Its identity lets remove and contains
         * find it.
         */
        private HasType mAddNewPhoto = new HasType() {
            @Override
            public ContactType getType() {
                return ContactType.ADD_NEW_ITEM;
            }
        };
        final String TAG = ThumbnailGridAdapter.class.getCanonicalName();

        public ThumbnailGridAdapter(Context context) {
            mContext = context;
            mImageLoader = new PhotoThumbLoader(mContext);
        }

        /**
         * A null list becomes an empty list. The tile is appended only below the maximum: with a
         * maximum of 10 and 3 photos the grid has 4 items and the tile sits at index 3, while with
         * 10 photos there is no tile. The given list itself is stored and extended.
         */
        public void setItems(ArrayList<HasType> items) {
            if (items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items = items;
            }
            if (this.items.size() < getSelectionManager().getMaxSelectionCount()) {
                this.items.add(mAddNewPhoto);
            }
        }

        public void addItem(PhotoEntry item) {
            int maxSelectionCount = getSelectionManager().getMaxSelectionCount();
            // A size equal to the maximum means max−1 photos plus the tile. The tile is dropped so
            // the new photo fills the last slot: with a maximum of 5, four photos and the tile
            // become five photos.
            if (items.size() == maxSelectionCount) {
                items.remove(mAddNewPhoto);
            }
            items.add(item);
            notifyDataSetChanged();
        }

        public void removeItem(PhotoEntry item) {
            items.remove(item);
            // The contains check stops a second tile from being added when one is already present.
            if (!items.contains(mAddNewPhoto) && items.size() < getSelectionManager().getMaxSelectionCount()) {
                items.add(mAddNewPhoto);
            }
            notifyDataSetChanged();
        }

        /**
         * View type ids must lie in 0..getViewTypeCount()−1, which is 0 and 1 here.
         */
        private final int TYPE_ADD_NEW = 0;
        private final int TYPE_PHOTO = 1;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HasType getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            HasType item = getItem(position);
            // Anything other than PHOTO_ENTRY is treated as the add tile.
            switch (item.getType()) {
                case PHOTO_ENTRY:
                    return TYPE_PHOTO;
                default:
                    return TYPE_ADD_NEW;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MaskedThumbViewHolder holder;
            HasType item = getItem(position);

            switch (item.getType()) {
                case PHOTO_ENTRY:
                    // ListView recycles views per view type, so a non-null convertView here
                    // already carries a MaskedThumbViewHolder tag.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.tumbnail_grid_item, parent, false);
                        holder = new MaskedThumbViewHolder();
                        holder.imageView = (ImageView) convertView.findViewById(R.id.tumb_image_view);
                        holder.maskView = (ImageView) convertView.findViewById(R.id.tumb_image_view_masc);
                        convertView.setTag(holder);
                    } else {
                        holder = (MaskedThumbViewHolder) convertView.getTag();
                    }
                    updateViewItem(item, holder, position);
                    break;
                // The add tile shows the same thing at any position, so a recycled view is
                // returned without being bound again.
                case ADD_NEW_ITEM:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.add_new_photo_item, parent, false);
                        ThumbViewHolder addHolder = new ThumbViewHolder();
                        addHolder.imageView = (ImageView) convertView.findViewById(R.id.tumb_image_view);
                        convertView.setTag(addHolder);
                    }
            }
            return convertView;
        }

        private void updateViewItem(HasType item, MaskedThumbViewHolder holder, int position) {
            // A photo without a path shows the default drawable. The mask is visible only on the
            // cell whose position equals current_position.
            if (item == null) return;
            PhotoEntry photoEntry = (PhotoEntry) item;
            if (photoEntry.path != null) {
                mImageLoader.displayImage(photoEntry, holder.imageView, R.drawable.deletet_file);
            } else {
                holder.imageView.setImageResource(R.drawable.deletet_file);
            }
            if(current_position == position) {
                holder.maskView.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setVisibility(View.GONE);
            }
        }

        public void setSelectedItemPosition(int position) {
            // Only the cell that lost the highlight and the cell that gained it are redrawn, not
            // the whole grid.
            if(current_position != position) {
                int oldPosition = current_position;
                current_position = position;
                updateItem(oldPosition);
                updateItem(current_position);
            }
        }

        public void updateItem(int position) {
            HasType item = getItem(position);
            // Entries with a null path are skipped. Otherwise the adapter position is turned into
            // a child index by subtracting the first visible position: with the first visible cell
            // at 4, position 6 is child 2. A cell that is scrolled out of view returns null and is
            // skipped, and any exception falls back to a full notifyDataSetChanged.
            if (item == null) return;
            switch (item.getType()) {
                case PHOTO_ENTRY:
                    PhotoEntry photoEntry = (PhotoEntry) item;

                    if (photoEntry.path == null || !photoEntry.path.equals(((PhotoEntry) item).path)) {
                        break;
                    }
                    try {
                        View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
                        if (view != null) {
                            updateViewItem(photoEntry, ((MaskedThumbViewHolder) view.getTag()), position);
                        }
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                    break;
            }
        }

        /**
         * Holder for the add tile. MaskedThumbViewHolder adds the highlight overlay used by photo
         * cells.
         */
        class ThumbViewHolder {
            protected ImageView imageView;
        }

        class MaskedThumbViewHolder extends ThumbViewHolder {
            private ImageView maskView;
        }
    }
}
