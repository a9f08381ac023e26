/*
 * Decodes background images from a file path String, scaled to the large thumbnail size, and
 * returns null after printing the stack trace when reading fails.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.util.FileUtils;

import java.io.IOException;

public class BackgroundLoader extends ImageLoader {

    public BackgroundLoader(Context context) {
        super(context, true, true);
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        Bitmap bitmap = null;
        try {
            bitmap = FileUtils.decodeScaledBitmap((String) data, FileUtils.THUMB_LARGE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
