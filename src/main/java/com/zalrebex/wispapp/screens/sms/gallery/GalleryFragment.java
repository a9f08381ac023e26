/*
 * Shows the device's photos and videos in a grid and exposes the adapter's selection through
 * SelectionSource. onCreateView sizes the grid columns from the screen width and creates the
 * GalleryAdapter with the listener set beforehand and with floatingButtonListener. It then starts
 * loadMedia, which fetches items on a worker thread and chooses the visible view on the UI thread.
 * Two floating buttons open either the full gallery picker or the image editor for the selected
 * photos, both aimed at the current conversation. Hiding the fragment clears the selection, and
 * showing it again rebuilds the grid layout if the orientation flipped meanwhile.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.interfaces.SelectionSource;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryPickAction;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends BaseActionFragment implements SelectionSource {
    private final String TAG = GalleryFragment.class.getCanonicalName();
    /**
     * Must be set through setListener before onCreateView, because the adapter receives this value
     * once at creation and is not updated later.
     */
    private GalleryListener listener;
    private RecyclerView recyclerView;
    private View emptyView;
    private View permissionView;
    private Button permissionButton;
    private ImageView editButton;

    private GalleryAdapter adapter;
    /**
     * Set by onConfigurationChanged and consumed by onHiddenChanged when the fragment is shown
     * again.
     */
    private boolean orientationChanged = false;
    /**
     * Starts at 0, which matches neither the portrait nor the landscape value, so the first
     * configuration change counts as an orientation change.
     */
    private int lastOrientation;


    public interface GalleryListener {
        void onSelectionChanged(List<HasType> selectedItems);

        void setSelectionMode(boolean enabled);
    }

    public interface FloatingButtonListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * These SelectionSource methods delegate to the adapter, which exists only after onCreateView.
     */
    @Override
    public void clearSelection() {
        adapter.clearSelection();
    }

    @Override
    public List<HasType> getSelectedItems() {
        return adapter.getSelectedItems();
    }

    @Override
    public int getSelectedCount() {
        return adapter.getSelectedItems().size();
    }

    private GalleryListener getListener() {
        return listener;
    }

    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.chat_gallery_fragment, container, false);
        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        emptyView = mainView.findViewById(R.id.empty_view);
        permissionView = mainView.findViewById(R.id.permission_view);
        permissionButton = (Button) mainView.findViewById(R.id.permission_settings_button);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reached from the permission view, which loadMedia shows when no media was found
                // and the storage permission is missing.
                ZangiApplication.haveStoragePermission(getActivity(), true);
            }
        });

        // The column count follows the current width; onHiddenChanged recreates this layout
        // manager after an orientation change.
        GridLayoutManager glm = new GridLayoutManager(getContext(), calculateColumnCount());

        adapter = new GalleryAdapter(getActivity(), getListener(), floatingButtonListener);
        recyclerView.setLayoutManager(glm);
        recyclerView.setAdapter(adapter);

        loadMedia();

        ImageView galleryButton = (ImageView) mainView.findViewById(R.id.gallery_floating_btn);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WispEngine.getInstance().getSoundService().playSound(R.raw.open_screen);

                // The picker receives the current chat's id and group flag under these keys.
                Bundle bundle = new Bundle();
                // This assumes a current chat exists. If getCurrentConversation() returns null, this line
                // throws.
                bundle.putString("DESTINATION_NUMBER_KEY", AppServices.getInstance().getMessagingService().getCurrentConversation().getConversationJid());
                bundle.putBoolean("IS_FOR_GROUP", AppServices.getInstance().getMessagingService().getCurrentConversation().hasGroup());
                getScreenService().openGallery(getActivity(), GalleryPickAction.SELECT_IMAGE_AND_VIDEO, bundle);
            }
        });

        editButton = (ImageView) mainView.findViewById(R.id.edit_floating_btn);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener is used directly here, so it must have been set; selection mode is
                // switched off before leaving for the editor.
                listener.setSelectionMode(false);
                WispEngine.getInstance().getSoundService().playSound(R.raw.open_screen);

                Bundle bundle = new Bundle();
                bundle.putString("DESTINATION_NUMBER_KEY", AppServices.getInstance().getMessagingService().getCurrentConversation().getConversationJid());
                bundle.putBoolean("IS_FOR_GROUP", AppServices.getInstance().getMessagingService().getCurrentConversation().hasGroup());
                List<HasType> imageArrayList = adapter.getSelectedItems();
                List<PhotoEntry> photoEntryList = new ArrayList<>();
                // The adapter never lets a video join photos, so a selection that holds photos
                // contains only PhotoEntry items for this cast.
                for (HasType item :
                        imageArrayList) {
                    photoEntryList.add((PhotoEntry) item);
                }
                bundle.putParcelableArrayList("imageArrayList", (ArrayList<? extends Parcelable>) photoEntryList);
                // The editor's result returns to the activity under REQUEST_CODE_IMAGE_EDITOR.
                getScreenService().openImageEditorForResult(getActivity(), AppConstants.REQUEST_CODE_IMAGE_EDITOR, bundle);
            }
        });


        return mainView;
    }

    /**
     * Integer division of the screen width in pixels by 120 dp converted to pixels, e.g. 1080 px
     * wide at 3x density gives 1080 / 360 = 3 columns.
     */
    private int calculateColumnCount() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int columnWidthDp = DisplayUtils.dpToPx(120);
        return displayMetrics.widthPixels / columnWidthDp;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Compared with the stored value so only a real orientation flip marks the grid for a
        // rebuild, not other configuration changes.
        orientationChanged = lastOrientation != newConfig.orientation;
        lastOrientation = newConfig.orientation;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Leaving the screen drops the selection, which also hides the edit button and notifies
        // the listener.
        if (hidden) {
            clearSelection();
        } else {
            // The rebuild waits until the fragment is visible again and runs once per flip because
            // the flag is cleared first.
            if (orientationChanged) {
                orientationChanged = false;
                GridLayoutManager glm = new GridLayoutManager(getContext(), calculateColumnCount());
                recyclerView.setLayoutManager(glm);
            }
        }

    }

    public void loadMedia() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched off the main thread; the result may be null or empty, and both cases are
                // handled below.
                final List<HasType> items = MediaGalleryLoader.getInstance().getMediaItems();
                // If the fragment is detached by the time loading ends, nothing is shown.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Three mutually exclusive states: the grid when there is media,
                                // the empty view when there is none but permission is granted, and
                                // the permission view when there is none and permission is
                                // missing.
                                if (items != null && !items.isEmpty()) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                    permissionView.setVisibility(View.GONE);
                                } else {
                                    if (ZangiApplication.haveStoragePermission(getActivity(), false)) {
                                        recyclerView.setVisibility(View.GONE);
                                        permissionView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        recyclerView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        permissionView.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Any exception thrown while switching views or handing the items
                                // to the adapter is logged rather than propagated on the UI
                                // thread.
                                adapter.setItems(items);
                            } catch (Exception e) {
                                Logger.error(TAG, "Exception = " + e.toString());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Passed to the adapter, which calls it with VISIBLE on the first selected photo and with GONE
     * when the photos run out or the selection is cleared. Each call plays a zoom-in or zoom-out
     * animation on the edit button before setting its visibility.
     */
    public FloatingButtonListener floatingButtonListener = new FloatingButtonListener() {
        @Override
        public void onVisibilityChanged(int visibility) {
            if (visibility == View.VISIBLE) {
                editButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_btn_zoom_plus));
                editButton.setVisibility(visibility);

            } else {
                editButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_btn_zoom_minus));
                editButton.setVisibility(visibility);
            }
        }

    };
}
