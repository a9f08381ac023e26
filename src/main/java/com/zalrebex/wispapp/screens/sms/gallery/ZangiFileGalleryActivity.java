/*
 * Hosts the device gallery. It offers a photo grid loaded once on a background thread, a videos
 * tab that puts a folders fragment into the container, a video grid for one folder, and a send
 * fragment for the selected photos. Screen changes go through show, which records currentScreen
 * for back handling and toggles the tabs; the grid is hidden whenever a fragment is shown and made
 * visible again when it is removed. Every selection change goes through onSelectionChanged, which
 * redraws the tapped cell, the bottom count bar and the registered listeners. A weak static
 * reference lets other code finish the current instance.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.GalleryImageThumbnailAdapter;
import com.zalrebex.wispapp.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryPickAction;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryScreen;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryViewType;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.SelectionListener;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.wispapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.util.HasType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device gallery opened from a chat or for a profile picture. Photos and videos are shown on
 * two tabs; photos are selected (up to the maximum) and sent through ImageFileSendFragment,
 * a tapped video is sent at once. When picking a profile image, the tapped photo's path is
 * returned under "com.zalrebex.wispapp.PHOTO_URI".
 */
public class ZangiFileGalleryActivity extends AppModeNotifierActivity implements GalleryHost {
    /**
     * Weak so that the static field does not keep a destroyed activity alive; while it is empty,
     * finishInstance does nothing.
     */
    private static WeakReference<ZangiFileGalleryActivity> instance = new WeakReference<>(null);

    private GalleryPickAction action;
    private String destinationNumber;
    private boolean forGroup;
    /**
     * Keeps the selected photos in tap order; taps in the grid add to it only while it is below
     * getMaxSelectionCount.
     */
    private final ArrayList<PhotoEntry> selectedImages = new ArrayList<>();
    private final List<SelectionListener> listeners = new ArrayList<>();
    private GalleryScreen currentScreen;
    private GridView grid;
    private View tabs;
    private View bottomSelectionView;
    private TextView selectionCountText;
    /**
     * Set by the hosted screens, but the bar still hides whenever nothing is selected.
     */
    private boolean bottomSelectionVisible = true;
    private GalleryImageThumbnailAdapter photoAdapter;
    private ArrayList<PhotoEntry> allPhotos;

    public static void finishInstance() {
        ZangiFileGalleryActivity activity = instance.get();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        setContentView(R.layout.zangi_file_gallery_activity);
        // When the caller sends no action this is null, and the screen then behaves as a chat
        // pick, not a profile pick.
        action = (GalleryPickAction) getIntent().getSerializableExtra("DESTINATION_ENUM_KEY");
        destinationNumber = getIntent().getStringExtra("DESTINATION_NUMBER_KEY");
        forGroup = getIntent().getBooleanExtra("IS_FOR_GROUP", false);

        grid = (GridView) findViewById(R.id.gallery_grid);
        tabs = findViewById(R.id.gallery_tabs);
        bottomSelectionView = findViewById(R.id.bottom_selection_view);
        selectionCountText = (TextView) findViewById(R.id.selection_count_text);
        findViewById(R.id.photos_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotos();
            }
        });
        findViewById(R.id.videos_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment on every tap, given this activity to call back into.
                VideoFilesFoldersFragment fragment = new VideoFilesFoldersFragment();
                fragment.setSelectionManager(ZangiFileGalleryActivity.this);
                showFragment(fragment);
            }
        });
        findViewById(R.id.selection_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(GalleryScreen.IMAGE_SEND, null);
            }
        });
        // Only photos can be a profile picture.
        findViewById(R.id.videos_tab).setVisibility(action == GalleryPickAction.SELECT_IMAGE_FOR_PROFILE ? View.GONE : View.VISIBLE);
        // The first screen is the tabs with the photo grid.
        show(GalleryScreen.IMAGE_AND_VIDEO_TABS, null);
    }

    @Override
    protected void onDestroy() {
        if (instance.get() == this) {
            // Cleared only while it still points here, so a newer gallery created before this
            // one's onDestroy stays reachable for finishInstance.
            instance = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from any inner screen returns to the tabs instead of closing the gallery.
        if (currentScreen != GalleryScreen.IMAGE_AND_VIDEO_TABS) {
            show(GalleryScreen.IMAGE_AND_VIDEO_TABS, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void show(GalleryScreen screen, Map<GalleryViewType, Object> additionalData) {
        currentScreen = screen;
        tabs.setVisibility(screen == GalleryScreen.IMAGE_AND_VIDEO_TABS ? View.VISIBLE : View.GONE);
        switch (screen) {
            case IMAGE_AND_VIDEO_TABS:
                // Coming back to the tabs turns the bottom bar on again in case another screen
                // switched it off.
                setBottomSelectionViewVisibility(true);
                showPhotos();
                break;
            case VIDEO_THUMBNAILS:
                // Callers must pass the folder's videos in additionalData under
                // GalleryViewType.VIDEOS.
                @SuppressWarnings("unchecked")
                final ArrayList<VideoEntry> videos = (ArrayList<VideoEntry>) additionalData.get(GalleryViewType.VIDEOS);
                // Drops the folders fragment so that the grid shows again, now with the folder's
                // video thumbnails.
                removeFragment();
                grid.setAdapter(new VideoFilesThumbnailsAdapter(this, videos));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        sendVideo(videos.get(position));
                    }
                });
                break;
            case IMAGE_SEND:
                // Each call builds a new send fragment, so showing IMAGE_SEND again rebuilds its
                // pages from the current selection.
                ImageFileSendFragment fragment = new ImageFileSendFragment();
                fragment.setSelectionManager(this);
                showFragment(fragment);
                break;
        }
    }

    /**
     * The photos are read once, so the selected entries stay the same objects the grid shows.
     */
    private void showPhotos() {
        removeFragment();
        // The cached list is reused so that selected entries match what the grid shows.
        if (allPhotos != null) {
            showPhotoGrid(allPhotos);
            return;
        }
        // The MediaStore reads run off the UI thread; getMediaItems returns videos too, and those
        // are filtered out here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<PhotoEntry> photos = new ArrayList<>();
                for (HasType item : MediaGalleryLoader.getInstance().getMediaItems()) {
                    if (item instanceof PhotoEntry) {
                        photos.add((PhotoEntry) item);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is cached even if the user has left the tabs in the meantime,
                        // so the next showPhotos reuses it without another query.
                        allPhotos = photos;
                        // Drawing is skipped if another screen is showing or the activity is
                        // closing by the time the query finishes.
                        if (currentScreen == GalleryScreen.IMAGE_AND_VIDEO_TABS && !isFinishing()) {
                            showPhotoGrid(photos);
                        }
                    }
                });
            }
        }).start();
    }

    private void showPhotoGrid(final ArrayList<PhotoEntry> photos) {
        // Kept in a field so that selection changes can redraw single cells.
        photoAdapter = new GalleryImageThumbnailAdapter(this, this, photos, grid);
        grid.setAdapter(photoAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoEntry entry = photos.get(position);
                // In profile mode the tapped photo is returned at once, with no multi-selection.
                if (action == GalleryPickAction.SELECT_IMAGE_FOR_PROFILE) {
                    Intent result = new Intent();
                    result.putExtra("com.zalrebex.wispapp.PHOTO_URI", entry.path);
                    setResult(RESULT_OK, result);
                    finish();
                } else if (selectedImages.contains(entry)) {
                    removeSelectedImage(entry);
                } else if (selectedImages.size() < getMaxSelectionCount()) {
                    selectedImages.add(entry);
                    onSelectionChanged(entry, true);
                }
            }
        });
    }

    private void showFragment(Fragment fragment) {
        grid.setVisibility(View.GONE);
        // A state-loss commit does not throw if this runs after onSaveInstanceState, but the
        // change is then not kept in the saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.gallery_container, fragment).commitAllowingStateLoss();
    }

    private void removeFragment() {
        grid.setVisibility(View.VISIBLE);
        // The container holds at most one fragment, the one that replace put there.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.gallery_container);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private void sendVideo(VideoEntry video) {
        // The video is sent with an empty caption, and the gallery closes right after.
        WispEngine.getInstance().getMessagingService().sendFileMessage(
                MessagingService.createVideoMessage(destinationNumber, video.path, "", forGroup));
        finish();
    }

    private void onSelectionChanged(PhotoEntry entry, boolean add) {
        if (photoAdapter != null) {
            photoAdapter.updateItem(entry);
        }
        updateBottomSelectionView();
        // Iterating over a copy lets a listener unregister itself during the callback without a
        // ConcurrentModificationException.
        for (SelectionListener listener : new ArrayList<>(listeners)) {
            listener.onSelectionChanged(entry, add);
        }
    }

    private void updateBottomSelectionView() {
        boolean visible = bottomSelectionVisible && !selectedImages.isEmpty();
        bottomSelectionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // For example, 3 photos selected with a limit of 10 shows "3/10".
        selectionCountText.setText(selectedImages.size() + "/" + getMaxSelectionCount());
    }

    @Override
    public ArrayList<PhotoEntry> getSelectedImages() {
        // Returns the live list itself, so callers see later changes to the selection.
        return selectedImages;
    }

    @Override
    public int getMaxSelectionCount() {
        return DisplayUtils.getMaxSelectedCount();
    }

    @Override
    public String getDestinationNumber() {
        return destinationNumber;
    }

    @Override
    public boolean isForGroup() {
        return forGroup;
    }

    /**
     * On the send screen the pages are rebuilt from the new selection; with nothing left the tabs
     * are shown again.
     */
    @Override
    public void removeSelectedImage(PhotoEntry entry) {
        // Also reached by a second tap on a selected cell in the grid; only the send screen needs
        // rebuilding afterwards.
        selectedImages.remove(entry);
        onSelectionChanged(entry, false);
        if (currentScreen == GalleryScreen.IMAGE_SEND) {
            show(selectedImages.isEmpty() ? GalleryScreen.IMAGE_AND_VIDEO_TABS : GalleryScreen.IMAGE_SEND, null);
        }
    }

    @Override
    public void registerUpdateEvent(SelectionListener listener) {
        // Null is ignored; a listener added twice is called twice, and each unregister call
        // removes one of its entries.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterUpdateEvent(SelectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setBottomSelectionViewVisibility(boolean visible) {
        // Remembered so that later count updates keep to it.
        bottomSelectionVisible = visible;
        updateBottomSelectionView();
    }

    @Override
    public void setActionBarTitle(int titleResId) {
        setTitle(titleResId);
    }
}
