package com.zalrebex.wispapp.screens.sms.gallery.enums;

/**
 * Keys of the extra data passed to GalleryHost.show.
 */
public enum GalleryViewType {
    VIDEOS
}
