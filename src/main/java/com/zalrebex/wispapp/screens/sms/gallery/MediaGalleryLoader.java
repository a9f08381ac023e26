/*
 * Supplies gallery data from the device's MediaStore through one lazily created shared instance.
 * Photos come from an image query. Videos come from a video query that groups them into albums by
 * bucket, and the flat video list is taken back out of those albums. getMediaItems merges both
 * lists and sorts them by date taken, newest first. A query failure is logged, and the caller gets
 * whatever was read before it, possibly nothing.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.database.Cursor;
import android.provider.MediaStore;

import com.zalrebex.wispapp.screens.sms.gallery.interfaces.GalleryDataSource;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.wispapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Reads photos and videos from the MediaStore. Without storage permission the queries fail and
 * the lists come back empty.
 */
public class MediaGalleryLoader implements GalleryDataSource {
    private static final String TAG = MediaGalleryLoader.class.getSimpleName();
    private static MediaGalleryLoader instance;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized MediaGalleryLoader getInstance() {
        if (instance == null) {
            instance = new MediaGalleryLoader();
        }
        return instance;
    }

    /**
     * All photos and videos, newest first.
     */
    @Override
    public List<HasType> getMediaItems() {
        List<HasType> items = new ArrayList<>();
        items.addAll(getPhotos());
        items.addAll(getVideos());
        // Each source list is newest first on its own, so the merged list has to be sorted again
        // by date taken.
        Collections.sort(items, new Comparator<HasType>() {
            @Override
            public int compare(HasType a, HasType b) {
                // Only PhotoEntry and VideoEntry objects come from the two lists, so anything that
                // is not a photo is read as a video.
                long dateA = a instanceof PhotoEntry ? ((PhotoEntry) a).dateTaken : ((VideoEntry) a).dateTaken;
                long dateB = b instanceof PhotoEntry ? ((PhotoEntry) b).dateTaken : ((VideoEntry) b).dateTaken;
                // Descending order: if a was taken at 200 and b at 100, then dateB < dateA gives
                // -1 and a comes first; comparing directly avoids the overflow that subtracting
                // longs and casting the result to int can cause.
                return dateB < dateA ? -1 : (dateB == dateA ? 0 : 1);
            }
        });
        return items;
    }

    /**
     * Videos grouped by their bucket, in the order the buckets are first met (newest video first).
     */
    @Override
    public ArrayList<VideoFilesFoldersFragment.AlbumEntry> getVideoAlbums() {
        ArrayList<VideoFilesFoldersFragment.AlbumEntry> albums = new ArrayList<>();
        HashMap<Integer, VideoFilesFoldersFragment.AlbumEntry> byBucket = new HashMap<>();
        // The column order fixes the cursor indexes used below: 0 id, 1 bucket id, 2 bucket name,
        // 3 file path, 4 date taken, 5 duration.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION};
        Cursor cursor = null;
        try {
            cursor = ZangiApplication.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                int bucketId = cursor.getInt(1);
                VideoEntry entry = new VideoEntry(bucketId, cursor.getInt(0), cursor.getLong(4), cursor.getString(3), cursor.getLong(5));
                VideoFilesFoldersFragment.AlbumEntry album = byBucket.get(bucketId);
                if (album == null) {
                    // The size of the list before the add is the position the new album takes; the
                    // first video met in the bucket, which is its newest, is passed to it.
                    album = new VideoFilesFoldersFragment.AlbumEntry(albums.size(), cursor.getString(2), entry);
                    byBucket.put(bucketId, album);
                    albums.add(album);
                }
                // This also runs for a freshly created album, so its first video is added like
                // every other.
                album.addVideo(entry);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Video query failed " + e);
        } finally {
            // The cursor is closed in finally so it is released on errors too.
            if (cursor != null) {
                cursor.close();
            }
        }
        return albums;
    }

    private List<PhotoEntry> getPhotos() {
        List<PhotoEntry> photos = new ArrayList<>();
        // Cursor indexes below: 0 id, 1 bucket id, 2 file path, 3 date taken, 4 orientation.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            cursor = ZangiApplication.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                photos.add(new PhotoEntry(cursor.getInt(1), cursor.getInt(0), cursor.getLong(3), cursor.getString(2), cursor.getInt(4)));
            }
        } catch (Exception e) {
            Logger.error(TAG, "Image query failed " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photos;
    }

    private List<VideoEntry> getVideos() {
        List<VideoEntry> videos = new ArrayList<>();
        // Reuses the album query, so this list is grouped by album and newest first only within
        // each album; getMediaItems sorts the merged list anyway.
        for (VideoFilesFoldersFragment.AlbumEntry album : getVideoAlbums()) {
            videos.addAll(album.videos);
        }
        return videos;
    }
}
