/*
 * Shows the device's video albums as a grid. Tapping an album asks the host to open the
 * VIDEO_THUMBNAILS screen, passing that album's videos under GalleryViewType.VIDEOS. Albums are
 * read from MediaGalleryLoader on a new thread, and the adapter is installed on the UI thread. A
 * selection listener, active only between onResume and onPause, shows the selection info bar
 * whenever the host's selected list is non-empty. The host must be set through setSelectionManager
 * before the fragment resumes, since onResume and onPause call it without a null check.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.GalleryDataSource;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.SelectionListener;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryScreen;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryViewType;
import com.zalrebex.wispapp.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoFilesFoldersFragment extends BaseActionFragment{

    private static final String TAG = VideoFilesFoldersFragment.class.getCanonicalName();
    private GridView videoGrid;

    private VideoFilesFoldersAdapter adapter;
    /**
     * The whole list is replaced by the loader thread, not filled in place.
     */
    private ArrayList<AlbumEntry> albums = new ArrayList<>();

    private RelativeLayout selectionInfoContainer;

    private GalleryHost selectionManager;

    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onSelectionChanged(Object entry, boolean add) {
            updateSelectionInfoVisibility();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_files_folders_fragment, null);
        videoGrid = (GridView) view.findViewById(R.id.video_grid);
        selectionInfoContainer = (RelativeLayout) view.findViewById(R.id.selection_info_text_container);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing until a host has been set.
                if (getSelectionManager() == null) return;

                // The adapter exists only once loading has finished and set it on the grid, so
                // there are no cells to tap before then.
                ArrayList<VideoEntry> videos = adapter.getItem(position).videos;
                HashMap<GalleryViewType, Object> additionalData = new HashMap<>();
                additionalData.put(GalleryViewType.VIDEOS, videos);

                getSelectionManager().show(GalleryScreen.VIDEO_THUMBNAILS, additionalData);
            }
        });
        // Albums are loaded again every time the view is created.
        loadAlbums();
        if(getSelectionManager() != null) {
            getSelectionManager().setBottomSelectionViewVisibility(true);
        }
        return view;
    }

    public void loadAlbums() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GalleryDataSource dataSource = MediaGalleryLoader.getInstance();
                albums = dataSource.getVideoAlbums();

                // Posts back to the UI thread because the grid may only be changed there.
                // Nothing is posted if the fragment is no longer attached when the load finishes.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter is created, stored in the field for the click handler and
                        // set on the grid in one step.
                        videoGrid.setAdapter(adapter = new VideoFilesFoldersAdapter(activity, albums));
                    }
                });
            }
        }).start();
    }

    public void setSelectionManager(GalleryHost selectionManager) {
        this.selectionManager = selectionManager;
    }

    public GalleryHost getSelectionManager() {
        return selectionManager;
    }

    /**
     * Visibility follows the host's selected list, even on this video screen.
     */
    private void updateSelectionInfoVisibility() {
        if (getSelectionManager().getSelectedImages().isEmpty()) {
            selectionInfoContainer.setVisibility(View.GONE);
        } else {
            selectionInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on resume because changes made while paused were not heard by the listener.
        updateSelectionInfoVisibility();
        getSelectionManager().registerUpdateEvent(selectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSelectionManager().unregisterUpdateEvent(selectionListener);
    }

    /**
     * A named album with a cover video and the videos added to it. It can be passed inside a
     * Parcel.
     */
    public static class AlbumEntry implements Parcelable {
        public int index;
        public VideoEntry cover;
        public String name;
        public ArrayList<VideoEntry> videos = new ArrayList<>();

        public AlbumEntry(int index, String name, VideoEntry cover) {
            this.index = index;
            this.name = name;
            this.cover = cover;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: index, name, cover, then
         * videos. Changing one order requires changing the other.
         */
        protected AlbumEntry(Parcel in) {
            index = in.readInt();
            name = in.readString();
            cover = in.readParcelable(VideoEntry.class.getClassLoader());
            videos = in.createTypedArrayList(VideoEntry.CREATOR);
        }

        public void addVideo(VideoEntry video) {
            videos.add(video);
        }

        @Override
        public int describeContents() {
            // 0 tells Android this parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(name);
            dest.writeParcelable(cover, flags);
            dest.writeTypedList(videos);
        }

        public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
            @Override
            public AlbumEntry createFromParcel(Parcel in) {
                return new AlbumEntry(in);
            }

            @Override
            public AlbumEntry[] newArray(int size) {
                return new AlbumEntry[size];
            }
        };
    }
}
