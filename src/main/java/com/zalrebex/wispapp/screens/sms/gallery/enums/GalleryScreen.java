package com.zalrebex.wispapp.screens.sms.gallery.enums;

/**
 * Screens of the gallery host.
 */
public enum GalleryScreen {
    IMAGE_AND_VIDEO_TABS,
    VIDEO_THUMBNAILS,
    IMAGE_SEND
}
