/*
 * Plays the call sounds and holds the audio focus of a call. The ringtone loops on the ring
 * stream (or, while another call holds the voice stream, the in-call ringtone loops on the voice
 * stream); the hold sound loops and the end-call sound plays once on the voice stream; the busy
 * tone comes from a ToneGenerator. Sound ids are set by the app before they are played.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.zalrebex.zangi.core.service.AudioController;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;

public class CallAudioManager extends BaseService implements AudioController {
    private static final String TAG = CallAudioManager.class.getCanonicalName();

    /**
     * Holder idiom: class initialization builds the single instance on the first getInstance call,
     * exactly once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final CallAudioManager instance = new CallAudioManager();
    }

    public static CallAudioManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Read while the singleton is constructed, so the inherited context must already be available
     * at that point.
     */
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    /**
     * Raw resource ids. 0 means unset, in which case createPlayer returns null and nothing plays.
     */
    private int ringtoneId;
    private int inCallRingtoneId;
    private int holdSoundId;
    private int endCallSoundId;

    private MediaPlayer ringtonePlayer;
    private MediaPlayer holdPlayer;
    private ToneGenerator busyGenerator;
    /**
     * True only while the vibration pattern started by startRingtone runs, so stopRingtone cancels
     * the vibrator only when it was started here.
     */
    private boolean vibrating;

    private CallAudioManager() {
    }

    @Override
    public boolean start() {
        return audioManager != null;
    }

    @Override
    public synchronized boolean stop() {
        resetAudio();
        releaseAudioFocus();
        return true;
    }

    @Override
    public synchronized void setRingtone(int soundId) {
        ringtoneId = soundId;
    }

    @Override
    public synchronized void setInCallRingtone(int soundId) {
        inCallRingtoneId = soundId;
    }

    @Override
    public synchronized void setHoldSound(int soundId) {
        holdSoundId = soundId;
    }

    @Override
    public synchronized void setEndCallSound(int soundId) {
        endCallSoundId = soundId;
    }

    /**
     * Follows the ringer mode: silent plays nothing, vibrate only vibrates.
     */
    @Override
    public synchronized void startRingtone() {
        // Releases any earlier player or vibration first, so two ringtones never run at once.
        stopRingtone();
        // MODE_IN_COMMUNICATION, which prepareOutgoingAudio sets, marks a call in progress. The
        // in-call ringtone then plays on the voice stream whatever the ringer mode.
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            ringtonePlayer = createPlayer(inCallRingtoneId, AudioManager.STREAM_VOICE_CALL, true);
        } else {
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
            if (vibrator != null && ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                // Pattern: no delay, 700 ms of vibration, 1500 ms of pause, repeating from index 0
                // until cancelled.
                vibrator.vibrate(new long[]{0, 700, 1500}, 0);
                vibrating = true;
                return;
            }
            ringtonePlayer = createPlayer(ringtoneId, AudioManager.STREAM_RING, true);
        }
        // createPlayer returns null for an unset id or a failed load, and the call then stays
        // silent.
        if (ringtonePlayer != null) {
            ringtonePlayer.start();
        }
    }

    @Override
    public synchronized void stopRingtone() {
        ringtonePlayer = releasePlayer(ringtonePlayer);
        if (vibrating) {
            vibrator.cancel();
            vibrating = false;
        }
    }

    @Override
    public synchronized void playHoldSound() {
        stopHoldSound();
        // Loops until stopHoldSound or resetAudio releases it.
        holdPlayer = createPlayer(holdSoundId, AudioManager.STREAM_VOICE_CALL, true);
        if (holdPlayer != null) {
            holdPlayer.start();
        }
    }

    @Override
    public synchronized void stopHoldSound() {
        holdPlayer = releasePlayer(holdPlayer);
    }

    /**
     * The player releases itself when the sound has finished.
     */
    @Override
    public synchronized void playEndCallSound() {
        // Kept only in a local variable, so stopHoldSound and resetAudio cannot reach it.
        MediaPlayer player = createPlayer(endCallSoundId, AudioManager.STREAM_VOICE_CALL, false);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    /**
     * Plays the busy tone for three seconds on the voice stream.
     */
    @Override
    public synchronized void playBusyTone() {
        if (busyGenerator == null) {
            try {
                // 100 is the top of the tone volume range (0 to 100). A failure here is logged and
                // no tone plays.
                busyGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Exception caught while creating busy tone generator: " + e);
                return;
            }
        }
        // The generator is kept after the tone ends and reused by later calls until resetAudio
        // releases it.
        busyGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    @Override
    public synchronized void prepareIncomingAudio() {
        // Transient focus on the ring stream. The listener is null, so later focus changes are not
        // observed.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public synchronized void prepareOutgoingAudio() {
        // The mode is set before focus is requested; startRingtone later reads this mode to pick
        // the in-call ringtone.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Stops every sound this class keeps playing; the end-call sound finishes on its own.
     */
    @Override
    public synchronized void resetAudio() {
        stopRingtone();
        stopHoldSound();
        if (busyGenerator != null) {
            busyGenerator.stopTone();
            busyGenerator.release();
            busyGenerator = null;
        }
    }

    @Override
    public synchronized void releaseAudioFocus() {
        // The null argument matches the null listener used in both focus requests. Setting
        // MODE_NORMAL makes later ringtones go back to the ring stream.
        audioManager.abandonAudioFocus(null);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    private MediaPlayer createPlayer(int soundId, int streamType, boolean looping) {
        // Id 0 means no sound is set.
        if (soundId == 0) {
            return null;
        }
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundId);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has taken it.
            afd.close();
            player.setAudioStreamType(streamType);
            player.setLooping(looping);
            // A synchronous prepare: it blocks the calling thread, which holds this object's lock,
            // until the player is ready.
            player.prepare();
            return player;
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "Cannot play sound " + soundId + ": " + e);
            return null;
        }
    }

    private MediaPlayer releasePlayer(MediaPlayer player) {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        // Always returns null, so callers can write field = releasePlayer(field) and clear the
        // reference in the same step.
        return null;
    }
}
