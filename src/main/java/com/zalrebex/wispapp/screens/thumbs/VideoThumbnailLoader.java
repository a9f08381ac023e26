/*
 * Loads small thumbnails for gallery video entries from the platform media store, with caching
 * enabled.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.zalrebex.wispapp.screens.sms.gallery.model.VideoEntry;

public class VideoThumbnailLoader extends ImageLoader {
    public VideoThumbnailLoader(Context context) {
        super(context, true, false);
        setCacheEnabled(true);
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        // data must be a VideoEntry whose imageId is the media store id; MINI_KIND requests the
        // smaller thumbnail size with default options.
        VideoEntry entry = (VideoEntry) data;
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), entry.imageId, MediaStore.Video.Thumbnails.MINI_KIND, (BitmapFactory.Options)null );
    }
}
