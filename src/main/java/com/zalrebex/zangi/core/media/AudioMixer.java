/*
 * Runs a recording thread that pulls microphone frames and pushes them to the native audio
 * wrapper. start launches the thread. The thread lazily creates the AudioRecord, initialises
 * native audio with the current routing type and the recorder's session id, then loops reading and
 * sending. setRoutingType flags a rebuild of the recorder, and stop clears playing and joins the
 * thread. The muted, paused, routingType and routeChanged fields are set by callers and read by
 * the recording thread.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.AudioProcessor;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.Arrays;

/**
 * Audio producer: records the microphone in 20 ms frames and sends them to the native encoder.
 * While muted, silence is sent; while paused (on hold), nothing is sent.
 */
public class AudioMixer extends MediaNode {

    private static final String TAG = AudioMixer.class.getCanonicalName();
    private final AudioProcessor wrapper;
    private Thread thread;
    /**
     * Frame length in milliseconds. It sizes both the read buffer and the recorder's internal
     * buffer.
     */
    private int bufferMillis = 20;
    private boolean muted;
    private boolean paused;
    private int routingType;
    /**
     * Set when the route changes while recording. The recorder thread then re-creates the
     * AudioRecord so the input follows the new route.
     */
    private boolean routeChanged;

    public AudioMixer(AudioProcessor wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setRoutingType(int routingType) {
        if (this.routingType != routingType) {
            this.routingType = routingType;
            // Flags a rebuild only while running. When stopped, record starts out null on the next
            // start, so the new type is used anyway.
            routeChanged = playing;
        }
    }

    /**
     * Turns the native speakerphone processing (echo cancelling for the loudspeaker) on or off.
     */
    public void setProcessingEnabled(boolean enabled) {
        ZangiWrapper.setSpeakerphoneOn(enabled);
    }

    public void start() {
        // Keeps a second call from starting a second thread while the first is still marked as
        // playing.
        if (playing) {
            return;
        }
        playing = true;
        thread = new Thread(recorderRunnable, "AudioMixerThread");
        thread.start();
    }

    /**
     * Waits for the recorder thread to leave its loop. That thread releases the AudioRecord.
     */
    public void stop() {
        // Clearing the flag lets the loop end at its next check. The join then waits for the
        // thread's final releaseRecorder call.
        playing = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
            thread = null;
        }
    }

    private AudioRecord createRecorder(int sampleRate) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Shift binds after the multiply and divide, giving about two frames. At 16000 Hz: 16000 *
        // 20 / 1000 = 320 samples, << 2 gives 1280 bytes, that is, two 640-byte frames. The
        // platform minimum wins if it is larger.
        int bufferSize = Math.max(minBufferSize, sampleRate * bufferMillis / 1000 << 2);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A recorder that failed to initialise is released here. Returning null makes the thread
        // leave its loop.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.error(TAG, "AudioRecord init failed");
            record.release();
            return null;
        }
        // Native audio is bound to this recorder's session id, so it is initialised again each
        // time the recorder is re-created.
        wrapper.initAudio(routingType, record.getAudioSessionId());
        record.startRecording();
        return record;
    }

    /**
     * Undoes createRecorder, including the native audio set-up. A null record does nothing, which
     * lets the loop's first pass and the final cleanup call it with no recorder.
     */
    private void releaseRecorder(AudioRecord record) {
        if (record != null) {
            record.stop();
            record.release();
            wrapper.destroyAudio();
        }
    }

    private final Runnable recorderRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "===== Audio Recorder Thread (Start) session " + sessionId + " =====");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // The same rate sizes the frame buffer here and the recorder in createRecorder.
            int sampleRate = wrapper.getAudioRate();
            // One 20 ms frame of 16-bit mono.
            byte[] buffer = new byte[sampleRate * bufferMillis / 1000 << 1];
            AudioRecord record = null;
            while (playing) {
                // Covers both the first pass and later route changes. The flag is cleared before
                // the rebuild, so a change arriving during the rebuild causes one more rebuild.
                if (record == null || routeChanged) {
                    routeChanged = false;
                    releaseRecorder(record);
                    record = createRecorder(sampleRate);
                    if (record == null) {
                        // Init failure ends the thread while playing stays true, so start launches
                        // no new thread until stop has been called.
                        break;
                    }
                }
                int count = record.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code, and it ends recording.
                if (count < 0) {
                    Logger.error(TAG, "Audio Recorder Thread read bytes count = " + count);
                    break;
                }
                // Paused or disabled frames are still read but dropped, which keeps the recorder
                // drained. Muted frames, by contrast, are still sent, as zeros.
                if (count == 0 || paused || !enabled) {
                    continue;
                }
                if (muted) {
                    Arrays.fill(buffer, 0, count, (byte) 0);
                }
                wrapper.sendAudio(buffer, count);
            }
            // Also reached after a break. After an init failure, record is null and nothing
            // happens.
            releaseRecorder(record);
            Logger.debug(TAG, "===== Audio Recorder Thread (Stop) =====");
        }
    };
}
