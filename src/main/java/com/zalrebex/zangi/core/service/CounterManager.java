/*
 * Most load methods have a play method of the same name. loadCallSound and loadAlertSound have
 * none, ringback is played and stopped with no load method, and DTMF tones are played by tone
 * value with no load step.
 */
package com.zalrebex.zangi.core.service;

/**
 * Loads and plays the app's short sounds and tones: each load method takes a raw resource id.
 */
public interface CounterManager extends ServiceStatus {
    void loadMessageSound(int soundId);

    void loadClickSound(int soundId);

    void loadCallSound(int soundId);

    void loadAlertSound(int soundId);

    void loadBusySound(int soundId);

    void loadErrorSound(int soundId);

    void loadConnectedSound(int soundId);

    void loadDialSound(int soundId);

    void loadEndCallSound(int soundId);

    void loadMessageSentSound(int soundId);

    void loadVibrationSound(int soundId);

    void updateVibration();

    void playDtmf(int tone);

    void playRingback();

    void stopRingback();

    void playClick();

    void playMessage();

    void playBusy();

    void playError();

    void playConnected();

    void playDial();

    void playEndCall();

    void playMessageSent();

    void playVibration();
}
