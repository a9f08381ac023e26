/*
 * Declares the two reads the gallery screens get media through: one list of typed items for the
 * image and video tabs, and the video albums for the folders screen.
 */
package com.zalrebex.wispapp.screens.sms.gallery.interfaces;

import com.zalrebex.wispapp.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.core.util.HasType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's photos and videos.
 */
public interface GalleryDataSource {
    List<HasType> getMediaItems();

    ArrayList<VideoFilesFoldersFragment.AlbumEntry> getVideoAlbums();
}
