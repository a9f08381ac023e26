package com.zalrebex.wispapp;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's microphone (which Robolectric's recorder doesn't write): a recording is silence at
 * 16 kHz, 16 bits, written to the recorder's output file when it stops; the phone's player knows
 * the file's length.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        int millis = (int) (System.currentTimeMillis() - started);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[32 * millis]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }
}
