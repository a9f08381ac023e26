/*
 * Copies the encoded audio and video samples of a source file into an MP4 muxer without decoding
 * them, and reports progress as sample time over the longest track duration. A shared counter goes
 * up when each conversion starts and down in its finally block, so isBusy tells whether any
 * conversion is running on any thread. The rotation is read in a separate metadata pass and set
 * before the muxer starts. Whenever a conversion does not finish, the partial output file is
 * deleted.
 */
package com.zalrebex.zangi.core.util.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.zalrebex.zangi.core.transfer.api.ProgressListener;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rewrites media files into the MP4 container; busy while a file is being written.
 */
public class MediaProcessor {
    private static final String TAG = MediaProcessor.class.getCanonicalName();

    private static final MediaProcessor instance = new MediaProcessor();

    /**
     * Number of conversions in progress. It is atomic so that calls on several threads count
     * correctly.
     */
    private final AtomicInteger running = new AtomicInteger();

    public static MediaProcessor getInstance() {
        return instance;
    }

    public boolean isBusy() {
        return running.get() > 0;
    }

    /**
     * Copies the audio and video tracks of src into an MP4 file at dst without re-encoding them;
     * false when a track can not go into MP4 or the file can not be read. listener gets percent.
     */
    public boolean convertToMp4(String src, String dst, ProgressListener listener) {
        // Raised before the try, so the decrement in finally always pairs with it, even when
        // setDataSource throws.
        running.incrementAndGet();
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean ok = false;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            // Maps each extractor track index to its muxer track index. Tracks left at -1 (null or
            // non-media mime) are not selected, and any samples from them are skipped.
            int[] trackMap = new int[trackCount];
            long durationUs = 0;
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE of the selected tracks,
            // so one sample always fits the buffer.
            int bufferSize = 1024 * 1024;
            boolean anyTrack = false;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                trackMap[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    trackMap[i] = muxer.addTrack(format);
                    extractor.selectTrack(i);
                    anyTrack = true;
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // The longest track duration is the divisor for progress.
                        durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                    }
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // With no audio or video track the muxer is never started, and finally deletes dst.
            if (!anyTrack) {
                return false;
            }
            // MediaMuxer accepts the orientation hint only before start; an unreadable rotation
            // gives 0.
            muxer.setOrientationHint(readRotation(src));
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int lastPercent = -1;
            while (true) {
                info.offset = 0;
                // A negative size means every selected track is exhausted, which ends the copy.
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                // Only the sync flag is carried over, as the key-frame flag.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                int track = trackMap[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    muxer.writeSampleData(track, buffer, info);
                }
                if (listener != null && durationUs > 0) {
                    // For example, a sample at 4.5 s of a 9 s file gives 4500000*100/9000000 = 50.
                    // The min caps timestamps past the duration at 100, and a repeated percent is
                    // not sent again.
                    int percent = (int) Math.min(100, info.presentationTimeUs * 100 / durationUs);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onNotify(percent);
                    }
                }
                extractor.advance();
            }
            // stop finalises the file. ok is set only after it returns, so a failing stop still
            // deletes dst.
            muxer.stop();
            ok = true;
        } catch (Exception e) {
            Logger.error(TAG, "convertToMp4 " + src + " " + e);
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignore) {
                }
            }
            if (!ok) {
                new File(dst).delete();
            }
            running.decrementAndGet();
        }
        return ok;
    }

    /**
     * Returns the rotation in degrees, or 0 when the value is missing, the file cannot be read, or
     * the text is not a number (NumberFormatException is a RuntimeException).
     */
    private int readRotation(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }
}
