/*
 * Plays call audio by pulling 16-bit mono PCM frames from the wrapper on a dedicated urgent-audio
 * thread and writing them to a voice-call AudioTrack, paced at one 20 ms frame per period. Callers
 * drive it in order: prepareCallback builds the track, startCallback starts the player thread,
 * pauseCallback and unPauseCallback flip a flag the thread checks, and stopCallback clears playing
 * and joins the thread. The thread releases the track when it exits. Speaker route changes reach
 * the player thread through routeChanged, so the track is rebuilt on the thread that writes to it.
 * The track's monitor is the lock and wait object shared by all of these paths.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.PreferenceStore;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;

/**
 * Audio consumer
 *
 */
public class AudioConsumer extends MediaNode {

    private static final String TAG = AudioConsumer.class.getCanonicalName();
    /**
     * Replaced on each prepare and set to null by release; the player thread, pause, unpause and
     * release all synchronize and wait on this object.
     */
    private AudioTrack audioTrack;
    private Thread thread;
    /**
     * Set by setSpeakerphoneOn. The player thread then rebuilds the AudioTrack before its next
     * read.
     */
    private boolean routeChanged;
    private boolean aecEnabled;
    /**
     * bufferMillis is one frame's length; sampleRate is overwritten from the wrapper in every
     * prepare, so 16000 is only the value before the first prepare.
     */
    private int bufferSize, bufferMillis = 20, sampleRate = 16000, channelCount = 1;
    private boolean speakerAecApplied = false; // set once the speaker AEC volume has been applied
    /**
     * The same object passed to MediaNode, kept here with its AudioConsumerWrapper type for
     * getSampleRate and read.
     */
    private final AudioConsumerWrapper wrapper;

    public AudioConsumer(AudioConsumerWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    /**
     * Acts only once prepared. routeChanged takes the app-wide recreate check's result, so a false
     * result also drops a rebuild the player thread has not picked up yet; changeVolume(false,
     * false) then reapplies the AEC speaker volume if it is still due.
     */
    public void setSpeakerphoneOn(boolean on) {
        Logger.debug(TAG, "setSpeakerphoneOn(" + on + ")");
        if (prepared) {
            routeChanged = ZangiApplication.isAudioRecreateRequired();
            changeVolume(false, false);
        }
    }

    /**
     * The AEC branch takes priority and halves the track volume only once per track, since
     * prepare clears speakerAecApplied. Otherwise the first flag matters only when
     * volumeChanged is true: true lowers the voice-call stream and false raises it.
     */
    private boolean changeVolume(boolean speakerOn, boolean volumeChanged) {
        boolean success = true;
        Logger.debug(TAG, "changeVolume(" + speakerOn + "," + volumeChanged + ") aec:" + aecEnabled);
        AudioManager mAudioManager = ZangiApplication.getAudioManager();
        // With no AudioManager nothing is changed and false is returned.
        if (mAudioManager == null) {
            return false;
        }
        // Applies only when AEC is on and the speakerphone is active at this moment;
        // AudioTrack.getMaxVolume() is 1.0, so both channels get 0.5.
        if (!speakerAecApplied && aecEnabled && ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
            speakerAecApplied = true;
            Logger.debug(TAG, "Consumer changeVolume HP on AEC");
            if (audioTrack.setStereoVolume(AudioTrack.getMaxVolume() * 0.5f,
                    AudioTrack.getMaxVolume() * 0.5f) != AudioTrack.SUCCESS) {
                success = false;
            }
        } else if (volumeChanged) {
            Logger.debug(TAG, "Consumer changeVolume VolumeChanged   bDown:" + speakerOn);
            // Moves the voice-call stream one step down or up, and FLAG_SHOW_UI shows the system
            // volume panel.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, speakerOn ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            float volume = getSettings().getFloat("GENERAL_AUDIO_PLAY_LEVEL.com.beint.zangi.core.c.b", 0.25f);
            Logger.debug(TAG, "Consumer changeVolume audio attenuation " + volume);
        }
        return success;
    }

    public int prepareCallback() {
        Logger.debug(TAG, "prepareCallback()");
        return prepare();
    }

    public int startCallback() {
        Logger.debug(TAG, "startCallback");
        // Requires a successful prepare, otherwise -1. playing is set before the thread starts, so
        // the loop condition holds on its first check.
        if (!prepared || audioTrack == null) {
            return -1;
        }
        playing = true;
        thread = new Thread(playerRunnable, "AudioConsumerThread");
        thread.start();
        return 0;
    }

    public synchronized int pauseCallback() {
        Logger.debug(TAG, "pauseCallback");
        if (callbackPaused)
            return 0;
        if (audioTrack == null)
            return -1;
        // While callbackPaused is set, the player thread still reads from the wrapper but drops
        // each frame and waits up to 20 ms per turn.
        synchronized (audioTrack) {
            audioTrack.pause();
            callbackPaused = true;
        }
        return 0;
    }

    public int unPauseCallback() {
        Logger.debug(TAG, "unPauseCallback");
        if (!callbackPaused)
            return 0;
        if (audioTrack == null)
            return -1;
        synchronized (audioTrack) {
            callbackPaused = false;
            // Cuts short the player thread's 20 ms pause wait. The track is still paused, so the
            // thread calls play() again when the next frame with data arrives.
            audioTrack.notifyAll();
        }
        return 0;
    }

    public int stopCallback() {
        Logger.debug(TAG, "stopCallback");
        // The player loop ends at its next check of playing; join waits for that exit, and the
        // exiting thread releases the track, so prepare can run again afterwards. With no thread,
        // nothing is released here.
        playing = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
            thread = null;
        }
        return 0;
    }

    private synchronized int prepare() {
        // Only one AudioTrack exists per prepare. release() must clear prepared before the next
        // prepare().
        if (prepared) {
            Logger.error(TAG, "already prepared");
            return -1;
        }
        sampleRate = wrapper.getSampleRate();
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Larger of the platform minimum and two frames: at 16000 Hz, 16000 * 20 / 1000 = 320
        // samples, and the shift, which binds after the arithmetic, gives 1280 bytes, two 20 ms
        // frames of 16-bit mono.
        bufferSize = Math.max(minBufferSize, sampleRate * bufferMillis / 1000 << 2);
        // Read on every prepare, default false.
        aecEnabled = getSettings().getBoolean("GENERAL_AEC.com.beint.zangi.core.c.b", false);

        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        ZangiApplication.getInstance().setAudioTrack(audioTrack);
        // Reset for each new track so the AEC half volume is applied once to this track.
        speakerAecApplied = false;

        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            Logger.debug(TAG, "Consumer BufferSize=" + bufferSize + ",MinBufferSize=" + minBufferSize + ",TrueSampleRate=" + audioTrack.getSampleRate());
            // changeVolume's result is ignored; prepared becomes true only for an initialized
            // track.
            changeVolume(false, false);
            prepared = true;
            return 0;
        }
        Logger.error(TAG, "prepare() failed");
        // prepared is cleared before release so release skips stop(), which AudioTrack rejects
        // with IllegalStateException on an uninitialized track.
        prepared = false;
        release();

        return -1;
    }

    private synchronized void release() {
        if (audioTrack != null) {
            synchronized (audioTrack) {
                if (prepared) {
                    audioTrack.stop();
                }
                audioTrack.release();
                audioTrack = null;
            }
        }
        prepared = false;
    }

    private Runnable playerRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "===== Audio Player Thread (Start) =====");
            // Urgent-audio priority lowers the chance of gaps while the thread blocks in read and
            // write.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // One frame: at 16000 Hz, 320 samples shifted left by 1 gives 640 bytes.
            byte[] buffer = new byte[sampleRate * bufferMillis / 1000 << 1];
            int accumuleated = 0;
            long packets = 0;

            // Pacing origin: frame n is due at firstAudioTs + 20 * n ms. Paused turns and empty
            // reads don't advance packets, so time spent in them counts as lateness.
            long firstAudioTs = SystemClock.elapsedRealtime();
            // enabled is set true in MediaNode's constructor; audioTrack becomes null only through
            // release.
            while (enabled && playing && audioTrack != null) {
                if (routeChanged) {
                    Logger.debug(TAG, "Routing changed: restart() player");
                    routeChanged = false;
                    // release() clears prepared so prepare() accepts the rebuild. A failed
                    // rebuild ends the thread.
                    release();
                    if (prepare() != 0) {
                        break;
                    }
                }
                // Zero and negative counts other than -987 fall to the empty-read branch below.
                int count = wrapper.read(buffer, buffer.length);
                // -987 marks the end of the stream
                if (count == -987) {
                    Logger.error(TAG, "Audio Player Thread read bytes count = " + count);
                    break;
                }
                // The frame just read is dropped while paused.
                if (callbackPaused) {
                    synchronized (audioTrack) {
                        try {
                            audioTrack.wait(20);
                        } catch (InterruptedException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                        accumuleated = 0;
                    }
                    continue;
                }
                if (count > 0) {
                    // A new, paused or stopped track starts only when data arrives. Inside the
                    // anonymous Runnable, this is the runnable, so notifyAll wakes threads waiting
                    // on the runnable object.
                    if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.play();
                        synchronized (this) {
                            this.notifyAll();
                        }
                    }
                    accumuleated += count;
                    audioTrack.write(buffer, 0, count);
                    long now = SystemClock.elapsedRealtime();
                    // Example for packet 5, due at 100 ms: after 95 ms, realTimeDelta is -5,
                    // toWait is 25 and the thread waits 17 ms; after 110 ms, toWait is 10 and it
                    // waits 2 ms; after more than 112 ms it doesn't wait. Subtracting 8 keeps
                    // writes a little ahead of real time.
                    long shouldHaveTaken = 20 * packets;
                    synchronized (audioTrack) {
                        try {
                            long realTimeDelta = now - firstAudioTs - shouldHaveTaken;
                            long toWait = bufferMillis - realTimeDelta;
                            if (toWait > 8) {
                                audioTrack.wait(toWait - 8);
                            }
                        } catch (InterruptedException e) {
                            Logger.error(TAG, e.getMessage(), e);
                            // An interrupt ends the thread, which still releases the track below.
                            break;
                        }
                    }
                    packets++;
                } else {
                    synchronized (audioTrack) {
                        try {
                            Logger.info(TAG, "No audio packets");
                            // An empty read backs off 20 ms; unPauseCallback's notifyAll can wake
                            // it sooner.
                            audioTrack.wait(20); // no audio packet
                        } catch (InterruptedException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                    }

                }
            }
            // Runs on every exit path: stop, end of stream, failed rebuild or interrupt.
            release();
            Logger.debug(TAG, "===== Audio Player Thread (Stop) =====");
        }
    };

    protected PreferenceStore getSettings() {
        // Settings come from the app's configuration service.
        return AppServices.getInstance().getConfigurationService();
    }
}
