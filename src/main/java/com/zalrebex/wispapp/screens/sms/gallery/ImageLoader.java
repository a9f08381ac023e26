/*
 * Decodes gallery bitmaps for the shared thumbnail loader. Each request's file is read twice: once
 * for its dimensions only, then again with a sample size that the base class computes from the
 * requested width and height.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.wispapp.screens.sms.gallery.model.ImageLoadRequest;

/**
 * Loads gallery images from ImageLoadRequest data, decoded down to the requested size (and no
 * larger than targetSize when one is given).
 */
public class ImageLoader extends com.zalrebex.wispapp.screens.thumbs.ImageLoader {

    public ImageLoader(Context context, boolean cacheEnabled) {
        super(context, cacheEnabled);
    }

    public ImageLoader(Context context, int targetSize) {
        super(context, targetSize);
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        ImageLoadRequest request = (ImageLoadRequest) data;
        int width = request.getWidth();
        int height = request.getHeight();
        // A targetSize of 0 or less means the requested size is used without a cap.
        if (targetSize > 0) {
            width = Math.min(width, targetSize);
            height = Math.min(height, targetSize);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, which the
        // sample-size calculation needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(request.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(request.getPath(), options);
    }
}
