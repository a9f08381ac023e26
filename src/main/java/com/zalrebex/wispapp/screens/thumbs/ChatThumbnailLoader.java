/*
 * Shows sticker images inside chat messages. When the sticker file is not on disk yet it requests
 * a download; otherwise it shows the image from the in-memory cache or decodes it on a background
 * task. Both display methods follow the same path: the message info string is parsed into a
 * sticker file descriptor, and the sticker manager is asked whether that file is downloading or
 * already exists. Only an existing file is drawn. The view first takes the placeholder resource's
 * height and switches to the sticker file's height once the file is present, and decodeBitmap
 * turns a sticker file name back into a bitmap from disk.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.File;

public class ChatThumbnailLoader extends ImageLoader {
    public ChatThumbnailLoader(Context context) {
        // Caching is enabled after the base setup, so the imageCache lookups in the display
        // methods can return hits.
        super(context, true, false);
        setCacheEnabled(true);
    }

    @Override
    public void displayImageWithProgress(ProgressBar mProgressBar, Object data, ImageView imageView, int imageResId) {
        // Null data means there is no message, so no download or decode starts; the placeholder
        // bitmap is preferred, else the fallback resource is shown.
        if (data == null) {
            if (placeholderBitmap != null)
                imageView.setImageBitmap(placeholderBitmap);
            else
                imageView.setImageResource(imageResId);
            return;
        }
        // The progress bar stays visible while the file is downloading or a download was just
        // requested, and it is hidden only in the branch where the file already exists.
        mProgressBar.setVisibility(View.VISIBLE);
        // Sizes the view to the placeholder resource's height before anything is known about the
        // sticker, so the row has a height while it waits.
        imageView.getLayoutParams().height = getResourceHeight(imageResId);
        imageView.setImageResource(imageResId);
        ZangiMessage msg = (ZangiMessage) data;
        String key = msg.getMsgInfo();

        // The name from getFileName(true) is the one key for the download check, the cache lookup
        // and the background decode. The download folder, by contrast, is built from the sticker
        // name plus the density folder.
        StickerManager.StickerFile sticker = getStickerManager().parseStickerFileName(key);
        File stickerFile = getStickerManager().getStickerFile(sticker.getFileName(true), context);

        if (getStickerManager().isDownloading(sticker.getFileName(true))) {
            // already downloading, nothing to show yet
        } else if (!stickerFile.exists()) {
            // Requests the download along with the message id and leaves the placeholder up; the
            // sticker appears on a later call once the file exists.
            getStickerManager().downloadFile(sticker.getName() + FileUtils.getDensityFolder(context), sticker.getFileName(true), msg.getMsgId());
        } else {
            // A null imageCache counts as a cache miss.
            Bitmap cachedImage = imageCache == null ? null : imageCache.getBitmap(sticker.getFileName(true));

            if (cachedImage != null) { /*if image already downloaded and cached, show from cache*/
                imageView.setImageBitmap(cachedImage);
            } else if (cancelPotentialWork(sticker.getFileName(true), imageView, imageResId)) {
                BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResId);
                // Wraps the placeholder bitmap together with the task that will supply the real
                // image.
                AsyncDrawable loadingDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
                imageView.setImageDrawable(loadingDrawable);
                task.executeOnExecutor(ZangiApplication.getMainExecutorService(), sticker.getFileName(true));
            }

            mProgressBar.setVisibility(View.GONE);
            // Reads only the file's bounds, so the view takes the sticker's pixel height; if the
            // bounds cannot be decoded the height is -1.
            imageView.getLayoutParams().height = getFileHeight(stickerFile);
        }
    }

    @Override
    public void displayImage(Object data, ImageView imageView, int imageResId) {
        if (data == null) {
            if (placeholderBitmap != null)
                imageView.setImageBitmap(placeholderBitmap);
            else
                imageView.setImageResource(imageResId);
            return;
        }
        imageView.getLayoutParams().height = getResourceHeight(imageResId);
        imageView.setImageResource(imageResId);
        ZangiMessage msg = (ZangiMessage) data;
        String key = msg.getMsgInfo();

        StickerManager.StickerFile sticker = getStickerManager().parseStickerFileName(key);
        File stickerFile = getStickerManager().getStickerFile(sticker.getFileName(true), context);
        if (getStickerManager().isDownloading(sticker.getFileName(true))) {
            // already downloading, nothing to show yet
        } else if (!stickerFile.exists()) {
            getStickerManager().downloadFile(sticker.getName() + FileUtils.getDensityFolder(context), sticker.getFileName(true), msg.getMsgId());
        } else {
            Bitmap cachedImage = imageCache == null ? null : imageCache.getBitmap(sticker.getFileName(true));

            if (cachedImage != null) { /*if image already downloaded and cached, show from cache*/
                imageView.setImageBitmap(cachedImage);
            } else if (cancelPotentialWork(sticker.getFileName(true), imageView, imageResId)) {
                BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResId);
                AsyncDrawable loadingDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
                imageView.setImageDrawable(loadingDrawable);
                task.executeOnExecutor(ZangiApplication.getMainExecutorService(), sticker.getFileName(true));
            }

            imageView.getLayoutParams().height = getFileHeight(stickerFile);
        }
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        // Treats the string form of data as the sticker file name, which matches the
        // getFileName(true) value the display methods give the task. decodeFile returns null when
        // the file cannot be decoded.
        File stickerFile = getStickerManager().getStickerFile(data.toString(), context);
        return stickerFile == null ? null : BitmapFactory.decodeFile(stickerFile.getAbsolutePath());
    }

    /**
     * inJustDecodeBounds makes BitmapFactory fill outHeight without allocating pixels; outHeight
     * is -1 if decoding fails.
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
