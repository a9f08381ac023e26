/*
 * Registers a ContentProvider under the media-store authority and answers query from three static
 * path lists, which tests fill through add, addVideo and addMusic. Because the lists are static,
 * install must run at the start of each test to drop earlier tests' entries before registering.
 * query builds a MatrixCursor with exactly the requested columns and adds one row per stored path
 * for whichever external content URI matches. Any other URI gets an empty cursor with those
 * columns. The write methods change nothing and return null or 0.
 */
package com.zalrebex.wispapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store (which Robolectric doesn't bring): the photos added here, answered on
 * the images URI with the columns asked for, the videos added on the videos URI and the music
 * files added on the audio URI.
 */
public class DeviceGallery extends ContentProvider {
    /**
     * Static, so provider instances created by Robolectric and the test's add calls share the same
     * lists.
     */
    private static final List<String> photos = new ArrayList<>();
    private static final List<String> music = new ArrayList<>();
    private static final List<String> videos = new ArrayList<>();

    /** Registers the media store under its authority, with no photos. */
    public static void install() {
        // Cleared before registering, so each test sees only the files it adds itself.
        photos.clear();
        music.clear();
        videos.clear();
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
    }

    /** Adds a photo file, as the camera or a download would. */
    public static void add(String path) {
        photos.add(path);
    }

    /** Adds a video file, as the camera or a download would. */
    public static void addVideo(String path) {
        videos.add(path);
    }

    /** Adds a music file, as a download would. */
    public static void addMusic(String path) {
        music.add(path);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // projection must be non-null, since its length sizes every row and its names pick each
        // value.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            // Walks backwards so the last photo added is the first row. DATE_TAKEN is 1000 × (i +
            // 1), so three photos come out dated 3000, 2000, 1000, newest first.
            for (int i = photos.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case MediaStore.Images.Media.DATA: row[c] = photos.get(i); break;
                        case MediaStore.Images.Media.DATE_TAKEN: row[c] = 1000L * (i + 1); break;
                        case MediaStore.Images.Media.ORIENTATION: row[c] = 0; break;
                        // Any other requested column gets i + 1, a 1-based position that differs
                        // for each photo.
                        default: row[c] = i + 1;
                    }
                }
                cursor.addRow(row);
            }
        }
        if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            for (int i = videos.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case MediaStore.Video.Media.DATA: row[c] = videos.get(i); break;
                        case MediaStore.Video.Media.DATE_TAKEN: row[c] = 1000L * (i + 1); break;
                        // Every video falls in one bucket, named Camera with id 1, and lasts 2000
                        // ms.
                        case MediaStore.Video.Media.BUCKET_DISPLAY_NAME: row[c] = "Camera"; break;
                        case MediaStore.Video.Media.BUCKET_ID: row[c] = 1; break;
                        case MediaStore.Video.Media.DURATION: row[c] = 2000L; break;
                        default: row[c] = i + 1;
                    }
                }
                cursor.addRow(row);
            }
        }
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            // Music rows follow adding order, unlike photos and videos.
            for (String path : music) {
                File file = new File(path);
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case MediaStore.Audio.Media.DATA: row[c] = path; break;
                        case MediaStore.Audio.Media.DISPLAY_NAME: row[c] = file.getName(); break;
                        // Strips the last extension: "song.mp3" gives "song", "a.b.mp3" gives
                        // "a.b", and a name with no dot stays whole.
                        case MediaStore.Audio.Media.TITLE: row[c] = file.getName().replaceFirst("\\.[^.]*$", ""); break;
                        case MediaStore.Audio.Media.ARTIST: row[c] = "<unknown>"; break;
                        // File.length returns 0 for a path that doesn't exist, so such paths still
                        // produce rows.
                        case MediaStore.Audio.Media.SIZE: row[c] = file.length(); break;
                        case MediaStore.Audio.Media.DURATION: row[c] = 1000; break;
                        // indexOf finds the first occurrence, so a path added twice gets the same
                        // value in both of its rows.
                        default: row[c] = music.indexOf(path) + 1;
                    }
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    /**
     * Returning true reports that the provider loaded.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
