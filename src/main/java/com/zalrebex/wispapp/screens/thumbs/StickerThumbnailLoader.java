/*
 * Shows sticker images for messages whose sticker is kept as a separately downloaded png, fetching
 * the file from a fixed folder when it is absent. Both display methods take the message info
 * string as the sticker key and check the sticker manager for a download in progress or the file
 * on disk. Only when the file exists do they show it from the cache or start a background decode.
 * The view first takes the placeholder resource's height and switches to the file's height once
 * the file exists, and decodeBitmap turns a key back into that file's bitmap.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.File;

public class StickerThumbnailLoader extends ImageLoader {
    /**
     * Folder name passed to downloadFile, with the density folder appended to it.
     */
    private final String stickerFolder = "missdefaultstickers";

    public StickerThumbnailLoader(Context context) {
        // Uses the two-argument base constructor and does not call setCacheEnabled, unlike the
        // other sticker loaders here.
        super(context, true);
    }

    @Override
    public void displayImage(Object data, ImageView imageView, int imageResId) {
        if(data == null) {
            if(placeholderBitmap != null)
                imageView.setImageBitmap(placeholderBitmap);
            else
                imageView.setImageResource(imageResId);
            return;
        }
        imageView.getLayoutParams().height = getResourceHeight(imageResId);
        imageView.setImageResource(imageResId);
        ZangiMessage msg = (ZangiMessage) data;
        // With info "abc", the disk file and download name are "abc.png", while the cache and task
        // key is "abc"; decodeBitmap adds the ".png" back.
        String key = msg.getMsgInfo();

        File missinfFile = getStickerManager().getMissingStickerFile(msg.getMsgInfo() + ".png", context);
        if(getStickerManager().isDownloading(msg.getMsgInfo() + ".png")){
            // already downloading, nothing to show yet
        }
        else if (!missinfFile.exists()){
            // Requests the download along with the message id and keeps the placeholder; the
            // sticker shows on a later call once the file exists.
            getStickerManager().downloadFile(this.stickerFolder + FileUtils.getDensityFolder(context), key.toString() + ".png", msg.getMsgId());
        }
        else {
            // A null imageCache is treated as a cache miss.
            Bitmap cachedImage = imageCache == null ? null : imageCache.getBitmap(key);

            if (cachedImage != null) { /*if image already downloaded and cached, show from cache*/
                imageView.setImageBitmap(cachedImage);
            }
            else if (cancelPotentialWork(key, imageView, imageResId)){
                BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResId);
                AsyncDrawable loadingDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
                imageView.setImageDrawable(loadingDrawable);
                task.executeOnExecutor(ZangiApplication.getMainExecutorService(), key);
            }
            // Reads only the file's bounds to get its height, which is -1 if it cannot be decoded.
            imageView.getLayoutParams().height = getFileHeight(missinfFile);
        }
    }

    @Override
    public void displayImageWithProgress(ProgressBar mProgressBar, Object data, ImageView imageView, int imageResId) {
        if(data == null) {
            if(placeholderBitmap != null)
                imageView.setImageBitmap(placeholderBitmap);
            else
                imageView.setImageResource(imageResId);
            return;
        }
        // The bar stays visible through both the downloading case and the just-requested case.
        mProgressBar.setVisibility(View.VISIBLE);
        imageView.getLayoutParams().height = getResourceHeight(imageResId);
        imageView.setImageResource(imageResId);
        ZangiMessage msg = (ZangiMessage) data;
        String key = msg.getMsgInfo();

        File missinfFile = getStickerManager().getMissingStickerFile(msg.getMsgInfo() + ".png", context);
        if(getStickerManager().isDownloading(msg.getMsgInfo() + ".png")){
            // already downloading, nothing to show yet
        }
        else if (!missinfFile.exists()){
            getStickerManager().downloadFile(this.stickerFolder + FileUtils.getDensityFolder(context), key.toString() + ".png", msg.getMsgId());
        }
        else {
            Bitmap cachedImage = imageCache == null ? null : imageCache.getBitmap(key);

            if (cachedImage != null) { /*if image already downloaded and cached, show from cache*/
                imageView.setImageBitmap(cachedImage);
            }
            else if (cancelPotentialWork(key, imageView, imageResId)){
                BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResId);
                AsyncDrawable loadingDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
                imageView.setImageDrawable(loadingDrawable);
                task.executeOnExecutor(ZangiApplication.getMainExecutorService(), key);
            }

            mProgressBar.setVisibility(View.GONE);
            imageView.getLayoutParams().height = getFileHeight(missinfFile);
        }
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        // Appends ".png" to the key to locate the file; decodeFile returns null when the file
        // cannot be decoded.
        File missingFile = getStickerManager().getMissingStickerFile(data.toString() + ".png", context);
        return missingFile == null ? null : BitmapFactory.decodeFile(missingFile.getAbsolutePath());
    }

    /**
     * Reads only the resource's bounds, so outHeight holds its pixel height without any pixels
     * being allocated.
     */
    public int getResourceHeight(int imageResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), imageResId, options);
        return options.outHeight;
    }

    public int getFileHeight(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight;
    }
}
