/*
 * Builds gallery thumbnails for PhotoEntry keys. It asks MediaStore for the mini thumbnail of the
 * entry's image id, then falls back to decoding the file at the entry's path scaled to the chosen
 * size. The result is rotated by the image's EXIF orientation when the entry reports a nonzero
 * orientation. Failures are logged and give null, which the base class turns into a listener call
 * or the placeholder.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.IOException;

public class PhotoThumbLoader extends ImageLoader {

    private int thumbnailSize = FileUtils.THUMB_LARGE;

    public PhotoThumbLoader(Context context) {
        // No setPlaceholder call is made, so placeholderBitmap stays null and the loading drawable
        // is empty.
        super(context, true, false);
        setCrossFadeEnabled(true);
    }

    public PhotoThumbLoader(Context context, int size) {
        super(context, true, false);
        thumbnailSize = size;
        setCrossFadeEnabled(true);
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        PhotoEntry photoEntry = (PhotoEntry) data;

        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), photoEntry.imageId,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (bm == null) {
            File imageFile = new File(photoEntry.path);
            if (imageFile.exists()) {
                try {
                    bm = FileUtils.decodeScaledBitmap(photoEntry.path, thumbnailSize);
                } catch (IOException e) {
                    String message = e.toString();
                    Logger.error("AlbumsThumbnailsLoader", "Ex = " + message);
                }
            }
        }

        // The entry's orientation only decides whether to rotate; the angle itself comes from the
        // file's EXIF tag, read in rotateBitmapByExif.
        if (bm != null && photoEntry.orientation != 0) {
            try {
                bm = rotateBitmapByExif(context, bm, photoEntry.imageId);
            } catch (IOException e) {
                String message = e.toString();
                Logger.error("AlbumsThumbnailsLoader", "Ex = " + message);
            }
        }

        return bm;
    }

    public static Bitmap rotateBitmapByExif(Context ctx, Bitmap b, int imageId) throws IOException {
        int orientation = 0;
        String fullPath = null;
        // Looks up the file path by media id; a missing or empty cursor leaves orientation 0.
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                MediaStore.Images.Media._ID + "=?", new String[]{"" + imageId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fullPath = cursor.getString(0);
            cursor.close();
            ExifInterface exif = new ExifInterface(fullPath);

            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } else if (cursor != null) {
            cursor.close();
        }
        // Only the values 6, 3 and 8 add a rotation. Any other value leaves an identity matrix,
        // and the bitmap goes through createBitmap without rotation.
        Matrix matrix = new Matrix();
        if (orientation == 6) {
            matrix.postRotate(90);
        } else if (orientation == 3) {
            matrix.postRotate(180);
        } else if (orientation == 8) {
            matrix.postRotate(270);
        }
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); // rotating bitmap
        return b;
    }
}
