package com.zalrebex.wispapp.screens.sms.gallery.enums;

/**
 * What the gallery is opened for: picking images and videos to send to a chat, or one image for a
 * profile or group avatar.
 */
public enum GalleryPickAction {
    SELECT_IMAGE_AND_VIDEO,
    SELECT_IMAGE_FOR_PROFILE
}
