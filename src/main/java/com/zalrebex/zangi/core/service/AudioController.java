package com.zalrebex.zangi.core.service;

/**
 * Call audio: ringtones, hold and end-call sounds, the busy tone and the audio focus of a call.
 * Sounds are raw resource ids handed in by the app.
 */
public interface AudioController extends ServiceStatus {
    void setRingtone(int soundId);

    void setInCallRingtone(int soundId);

    void setHoldSound(int soundId);

    void setEndCallSound(int soundId);

    void startRingtone();

    void stopRingtone();

    void playHoldSound();

    void stopHoldSound();

    void playEndCallSound();

    void playBusyTone();

    void prepareIncomingAudio();

    void prepareOutgoingAudio();

    void resetAudio();

    void releaseAudioFocus();
}
