/*
 * Loads the built-in sticker images bundled in the app's assets and supplies a fixed name-to-id
 * table for them. decodeBitmap and getAssetHeight build the same asset path from the default
 * stickers folder and the given data, read it through the asset manager, and close the stream with
 * closeStream. The first decodes the full image, the second only its bounds. The table is built
 * once, on the first call to getStickerMap.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

public class DefaultStickerLoader extends ImageLoader {
    private TreeMap<String, String> stickerMap = null;

    public DefaultStickerLoader(Context context) {
        super(context, true, false);
        // Caching of decoded bitmaps is enabled after the base setup.
        setCacheEnabled(true);
    }

    /**
     * Builds the table lazily on the first call and returns the same map afterward. A TreeMap
     * keeps its keys sorted and case-sensitive, so "callme" and "callMe" are two entries sharing
     * one value, which gives 28 keys and 27 distinct values.
     */
    public TreeMap<String, String> getStickerMap() {
        if (stickerMap == null) {
            stickerMap = new TreeMap<String, String>();
            stickerMap.put("yes", "1000_1002");
            stickerMap.put("zangi", "1000_1004");
            stickerMap.put("no", "1000_1003");
            stickerMap.put("sheep", "1000_1036");
            stickerMap.put("worm_apple", "1000_1011");
            stickerMap.put("scul", "1000_1013");
            stickerMap.put("cat", "1000_1042");
            stickerMap.put("cactoos", "1000_1005");
            stickerMap.put("iceman", "1000_1037");
            stickerMap.put("ok", "1000_1000");
            stickerMap.put("hahaha", "1000_1030");
            stickerMap.put("wtf", "1000_1024");
            stickerMap.put("wow", "1000_1001");
            stickerMap.put("great", "1000_1023");
            stickerMap.put("of", "1000_1010");
            stickerMap.put("crash", "1000_1031");
            stickerMap.put("hello", "1000_1014");
            stickerMap.put("bye", "1000_1015");
            stickerMap.put("thanku", "1000_1007");
            stickerMap.put("callme", "1000_1012");
            stickerMap.put("callMe", "1000_1012");
            stickerMap.put("beer", "1000_1039");
            stickerMap.put("lips", "1000_1018");
            stickerMap.put("hearts", "1000_1008");
            stickerMap.put("box", "1000_1026");
            stickerMap.put("flower_stik", "1000_1044");
            stickerMap.put("clock", "1000_1029");
            stickerMap.put("cup", "1000_1028");
        }

        return stickerMap;
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        InputStream istr = null;
        // For data "x" the path is the default stickers folder, a slash, then "x.png", opened
        // relative to the assets root.
        String path = FileUtils.getDefaultStickersPath(context) + "/" + data.toString() + ".png";

        try {
            // If opening fails, istr stays null and decodeStream returns null, so the loader
            // yields no bitmap. The stream is closed after decoding.
            istr = ZangiApplication.getInstance().getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        closeStream(istr);
        return bitmap;
    }

    /**
     * Reads only the bounds of the same asset that decodeBitmap would load, returning its pixel
     * height from outHeight.
     */
    public int getAssetHeight(Object data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path = FileUtils.getDefaultStickersPath(context) + "/" + data.toString() + ".png";
        InputStream istr = null;

        try {
            istr = ZangiApplication.getInstance().getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null padding plus options with inJustDecodeBounds fills outHeight without allocating
        // pixels.
        BitmapFactory.decodeStream(istr, null, options);
        closeStream(istr);
        return  options.outHeight;
    }

    /**
     * Accepts null, so callers can close whether or not the open succeeded; a failing close is
     * printed and not rethrown.
     */
    private static void closeStream(InputStream istr) {
        if (istr == null) {
            return;
        }
        try {
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
