package com.zalrebex.wispapp.screens.sms.gallery.interfaces;

import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryScreen;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryViewType;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;

import java.util.ArrayList;
import java.util.Map;

/**
 * The activity hosting the gallery screens: it keeps the selected images, the destination chat
 * and switches between the screens.
 */
public interface GalleryHost {
    ArrayList<PhotoEntry> getSelectedImages();

    int getMaxSelectionCount();

    String getDestinationNumber();

    boolean isForGroup();

    void removeSelectedImage(PhotoEntry entry);

    void show(GalleryScreen screen, Map<GalleryViewType, Object> additionalData);

    void registerUpdateEvent(SelectionListener listener);

    void unregisterUpdateEvent(SelectionListener listener);

    void setBottomSelectionViewVisibility(boolean visible);

    void setActionBarTitle(int titleResId);
}
