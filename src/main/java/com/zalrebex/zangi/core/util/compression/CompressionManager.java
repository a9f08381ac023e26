package com.zalrebex.zangi.core.util.compression;

import android.media.MediaMetadataRetriever;

import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.transfer.api.ProgressListener;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.media.MediaProcessor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Converts media files to MP4 before they are sent, one at a time, reporting progress for the
 * message being converted.
 */
public class CompressionManager {
    private static final String TAG = CompressionManager.class.getCanonicalName();

    public static final int FORMAT_UNKNOWN = 0;
    public static final int FORMAT_MP4 = 1;
    public static final int FORMAT_3GP = 2;
    public static final int FORMAT_WEBM = 3;
    public static final int FORMAT_MKV = 4;

    private static final CompressionManager instance = new CompressionManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static CompressionManager getInstance() {
        return instance;
    }

    /**
     * True when the calling worker has been told to stop, so no new conversion is started.
     */
    public boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Reads the container of the file at path into request.inputFormat; the output is MP4.
     */
    public void prepare(CompressionRequest request, String path) {
        request.outputFormat = FORMAT_MP4;
        request.inputFormat = FORMAT_UNKNOWN;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if ("video/mp4".equals(mime) || "audio/mp4".equals(mime)) {
                request.inputFormat = FORMAT_MP4;
            } else if ("video/3gpp".equals(mime) || "audio/3gpp".equals(mime)) {
                request.inputFormat = FORMAT_3GP;
            } else if ("video/webm".equals(mime) || "audio/webm".equals(mime)) {
                request.inputFormat = FORMAT_WEBM;
            } else if ("video/x-matroska".equals(mime)) {
                request.inputFormat = FORMAT_MKV;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "prepare " + path + " " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Starts converting request.filePath into request.tmpFilePath; the result tells whether it
     * worked.
     */
    public Future<Boolean> compress(final CompressionRequest request) {
        return executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MediaProcessor.getInstance().convertToMp4(request.filePath, request.tmpFilePath, new ProgressListener() {
                    @Override
                    public void onNotify(int percentage) {
                        if (request.message != null && MessagingService.getInstance() != null) {
                            MessagingService.getInstance().sendCompressionProgress(percentage, MessagingService.MediaFileState.COMPRESSING,
                                    request.message.getMsgId(), request.message.getMsgTypeOrdinal());
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocks until the conversion of the request ends; false when it failed or the wait was
     * interrupted (the conversion is then stopped).
     */
    public boolean waitForCompression(CompressionRequest request) {
        if (request.output == null) {
            return false;
        }
        try {
            return request.output.get();
        } catch (InterruptedException e) {
            request.output.cancel(true);
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            Logger.error(TAG, "compression failed " + e.getCause());
            return false;
        }
    }
}
