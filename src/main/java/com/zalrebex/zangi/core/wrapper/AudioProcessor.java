/*
 * Instance wrapper that forwards audio sending, the rate query and audio-processing setup and
 * teardown to ZangiWrapper's static native methods, returning their results unchanged.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioProcessor extends AudioBase {

    @Override
    protected void finalize() {
    }
    
    public final void sendAudio(byte[] data, int length) {
        ZangiWrapper.sendAudio(data, length);
    }

    public int getAudioRate() {
        return ZangiWrapper.getAudioRate();
    }

    public int initAudio(int sessionID, int audioSessionID) {
        return ZangiWrapper.initAudioProcess(sessionID, audioSessionID);
    }

    public int destroyAudio() {
        return ZangiWrapper.destroyAudioProcess();
    }

}
