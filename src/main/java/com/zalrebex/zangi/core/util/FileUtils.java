package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, storage-folder and bitmap helpers.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getCanonicalName();

    /** Longest side of an image that is sent or shown full size. */
    public static final int IMAGE_MAX_SIZE = 1280;
    /** Side of a large preview. */
    public static final int THUMB_LARGE = 512;
    /** Side of a small thumbnail: gallery cells and the thumbnail sent with a media message. */
    public static final int DEFAULT_THUMBNAIL_SIZE = 200;

    private static final String[] AUDIO_TYPES = {"mp3", "m4a", "aac", "wav", "ogg", "amr", "flac", "3gp", "wma"};

    /*********** Storage folders ***********/

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the app's folders on external storage; false when one of them is missing afterwards.
     */
    public static boolean ensureAppDirectories() {
        String[] dirs = {StorageFacade.appDir, StorageFacade.tempDir, StorageFacade.wispFilesDir, StorageFacade.stickersDir,
                StorageFacade.audioRecordDir, StorageFacade.linkThumbDir, StorageFacade.profilePictureDir, StorageFacade.groupChatDir,
                StorageFacade.imagesDir, StorageFacade.backgroundsDir, StorageFacade.imageStickersDir, StorageFacade.thumbsDir};
        boolean ok = true;
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists() && !file.mkdirs()) {
                Logger.error(TAG, "can not create " + dir);
                ok = false;
            }
        }
        return ok;
    }

    private static int getDensityDpi(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return DisplayMetrics.DENSITY_MEDIUM;
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return DisplayMetrics.DENSITY_HIGH;
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return DisplayMetrics.DENSITY_XHIGH;
        }
        return DisplayMetrics.DENSITY_XXHIGH;
    }

    /**
     * The screen-density folder of the downloaded sticker and banner images, e.g. "/xhdpi", as
     * appended to a package id.
     */
    public static String getDensityFolder(Context context) {
        switch (getDensityDpi(context)) {
            case DisplayMetrics.DENSITY_MEDIUM:
                return "/mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "/hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "/xhdpi";
            default:
                return "/xxhdpi";
        }
    }

    /**
     * Asset folder of the built-in stickers for this screen density.
     */
    public static String getDefaultStickersPath(Context context) {
        return "defaultstickers" + getDensityFolder(context);
    }

    /*********** Files ***********/

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Files directly inside the folder, or null when it is not a readable folder.
     */
    public static List<File> listFiles(String path) {
        File[] files = new File(path).listFiles();
        return files == null ? null : new ArrayList<File>(Arrays.asList(files));
    }

    /**
     * The file as UTF-8 text, or null when it can not be read.
     */
    public static String readFile(String path) {
        try {
            return new String(readBytes(new File(path)), "UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "readFile " + e.getMessage());
            return null;
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    private static boolean copy(File src, File dst) {
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "copy " + src + " -> " + dst + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the file as dstDir/name.png; the bytes stay as they are, EXIF data included.
     */
    public static boolean copyFile(String srcPath, String dstDir, String name) {
        return copy(new File(srcPath), new File(dstDir, name + ".png"));
    }

    /**
     * Copies the file to StorageFacade.tempDir under fileName; content:// sources are read through
     * the content resolver.
     */
    public static boolean copyFileToTemp(Context context, String path, String fileName) throws IOException {
        File dst = new File(StorageFacade.tempDir, new File(fileName).getName());
        if (path != null && path.startsWith("content://")) {
            dst.getParentFile().mkdirs();
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
            if (in == null) {
                return false;
            }
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        }
        return copy(new File(path), dst);
    }

    /**
     * Makes ready the temp place of an audio file; with clean set a stale copy under that name is
     * removed.
     */
    public static void prepareAudioFile(String fileName, boolean clean) {
        ensureAppDirectories();
        File file = new File(StorageFacade.tempDir, new File(fileName).getName());
        if (clean && file.exists() && !file.delete()) {
            Logger.error(TAG, "can not delete " + file);
        }
    }

    /**
     * Deletes a file, or a folder with everything inside it.
     */
    public static boolean deleteDirectory(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return file.delete();
    }

    /**
     * Unpacks the archive into outputFolder; entries that would land outside it fail the unzip.
     */
    public static boolean unzip(String zipFilePath, String outputFolder) {
        try {
            File outDir = new File(outputFolder);
            String outPath = outDir.getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath));
            try {
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    File target = new File(outDir, entry.getName());
                    if (!target.getCanonicalPath().startsWith(outPath)) {
                        Logger.error(TAG, "zip entry outside target: " + entry.getName());
                        return false;
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                        try {
                            copy(zin, out);
                        } finally {
                            out.close();
                        }
                    }
                    zin.closeEntry();
                }
            } finally {
                zin.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "unzip " + zipFilePath + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the file in another app chosen by its extension.
     */
    public static void openFile(String path, Activity activity) {
        if (path == null || activity == null) {
            return;
        }
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Uri.fromFile(file)
                : FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no app opens " + path);
        }
    }

    public static FileExtensionType getFileExtensionType(String type) {
        if (type == null) {
            return FileExtensionType.UNKNOWN;
        }
        String lower = type.toLowerCase(Locale.US);
        if (Arrays.asList(AUDIO_TYPES).contains(lower)) {
            return FileExtensionType.AUDIO;
        }
        for (FileExtensionType value : FileExtensionType.values()) {
            if (value != FileExtensionType.AUDIO && value.getTypeStr().equals(lower)) {
                return value;
            }
        }
        return FileExtensionType.UNKNOWN;
    }

    /**
     * For example 1536 bytes give "1.5 KB"; si counts in 1000s (kB, MB) instead of 1024s.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The message's thumbnail file in Base64, as carried in its info; null without a thumbnail.
     */
    public static String createThumbnailInfo(ZangiMessage message) throws IOException {
        File thumb = new File(message.getThumbPath());
        if (!thumb.exists() || thumb.length() == 0) {
            return null;
        }
        return Base64.encodeToString(readBytes(thumb), Base64.NO_WRAP);
    }

    /*********** Bitmaps ***********/

    public static boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Reads only the size of the image.
     */
    public static BitmapFactory.Options decodeImageBounds(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("can not open " + uri);
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            return options;
        } finally {
            in.close();
        }
    }

    /**
     * The largest power of two that keeps the image at least reqWidth by reqHeight.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes the file with its longest side no more than maxSize; 0 keeps the full size.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxSize) throws IOException {
        if (path == null || !new File(path).exists()) {
            throw new IOException("no file " + path);
        }
        Bitmap bitmap = decodeScaledBitmap(path, maxSize, maxSize);
        if (bitmap == null) {
            throw new IOException("can not decode " + path);
        }
        return maxSize > 0 ? scaleDown(bitmap, maxSize) : bitmap;
    }

    /**
     * Decodes the file subsampled to about reqWidth by reqHeight (never below); null when it can
     * not be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes a chat background: a bare file name is taken from the backgrounds folder; scaled
     * fits it to the screen. Null when it can not be decoded.
     */
    public static Bitmap decodeBitmap(String path, boolean scaled) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/")) {
            path = StorageFacade.backgroundsDir + path;
        }
        try {
            if (scaled) {
                DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
                return decodeScaledBitmap(path, Math.max(metrics.widthPixels, metrics.heightPixels));
            }
            return BitmapFactory.decodeFile(path);
        } catch (IOException | OutOfMemoryError e) {
            Logger.error(TAG, "decodeBitmap " + path + " " + e.getMessage());
            return null;
        }
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /**
     * Scales the bitmap down so its longest side is at most maxSize; 0 means the screen's longest
     * side.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, Context context) {
        if (bitmap == null) {
            return null;
        }
        if (maxSize <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        return scaleDown(bitmap, maxSize);
    }

    /**
     * Marks a bitmap read from the density folder with that folder's density, so it is drawn at
     * the size meant for this screen.
     */
    public static Bitmap adjustBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.setDensity(getDensityDpi(ZangiApplication.getContext()));
        }
        return bitmap;
    }

    /**
     * Clockwise degrees the image must turn to stand upright, from its EXIF orientation.
     */
    public static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A round crop from the centre of the bitmap, margin pixels inside its shorter side.
     */
    public static Bitmap createCircleBitmap(Bitmap bitmap, int margin) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, Math.max(0, size / 2f - margin), paint);
        return output;
    }

    /**
     * The bitmap with its corners rounded by radius pixels.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        saveBitmap(path, bitmap, false);
    }

    /**
     * Writes the bitmap as PNG when png is set, else as JPEG.
     */
    public static void saveBitmap(String path, Bitmap bitmap, boolean png) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap for " + path);
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
