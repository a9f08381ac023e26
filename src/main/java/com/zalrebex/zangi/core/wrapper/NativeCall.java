/*
 * Handle for one call, identified by a call id that is either a random UUID or supplied by the
 * caller, which routes call actions through ZangiWrapper. voipMode picks between the regular and
 * VoIP placement paths, and each boolean method reports true only when the wrapper returns 0.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.CallSession.CallState;

import java.util.UUID;

public class NativeCall extends CallHandler {

    private boolean voipMode = false;

    public NativeCall() {
        // A fresh random UUID string gives each locally created call its own id.
        callId = UUID.randomUUID().toString();
    }

    public NativeCall(String id) {
       callId = id;
    }

    public boolean audioCall(String number, String audioCodecs, String videoCodecs, String bluetoothAddress, int bitrate) {
        // Arguments are filled by position: number goes in as the wrapper's uuid, "audio" as
        // displayName, the codecs as destinationNumber and sdp, the call id as caller and the
        // Bluetooth address as extra; the VoIP path drops videoCodecs.
        if (voipMode)
            return ZangiWrapper.callVoip_(number, "audio", audioCodecs, 2, getCallId(), bluetoothAddress, bitrate) == 0;
        else
            return ZangiWrapper.call_(number, "audio", audioCodecs, videoCodecs, 2, getCallId(), bluetoothAddress, bitrate) == 0;
    }

    public boolean videoCall(String number, String audioCodecs, String videoCodecs, String bluetoothAddress, int bitrate) {
        // In VoIP mode a video call is placed with the "video" label and no sdp.
        if (voipMode)
            return ZangiWrapper.callVoip_(number, "video", audioCodecs, 2, getCallId(), bluetoothAddress, bitrate) == 0;
        else
            return ZangiWrapper.call_(number, "video", audioCodecs, videoCodecs, 2, getCallId(), bluetoothAddress, bitrate) == 0;
    }

    public boolean hold() {
        return ZangiWrapper.holdCall_(getCallId(), true) == 0;
    }

    public boolean unhold() {
        return ZangiWrapper.holdCall_(getCallId(), false) == 0;
    }

    public boolean sendDtmf(String character) {
        return ZangiWrapper.sendDtmf(getCallId(), character) == 0;
    }

    public void setVoipMode(boolean voipMode) {
        this.voipMode = voipMode;
    }

    public boolean isVoipMode() {
        return voipMode;
    }

    public boolean tryingCall(String audioCodecs, String videoCodecs, String bluetoothAddress) {
        return ZangiWrapper.trying_(getCallId(), audioCodecs, videoCodecs, bluetoothAddress) == 0;
    }

    /**
     * The session's CallState is passed on so the wrapper can choose between declining and hanging
     * up.
     */
    public boolean failCall(CallState state, boolean stopPorts) {
        return ZangiWrapper.failCall(state, stopPorts, getCallId()) == 0;
    }

    /**
     * The fake call passes number as uuid and the call id as caller. audioCodecs is unused.
     */
    public boolean fakeCall(String number, String audioCodecs, int useEC, int bitrate) {
        return ZangiWrapper.callFake(number, "audio", "gsm", 2, getCallId(), useEC, bitrate) == 0;
    }
}
