package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.CallSession.CallState;

import java.util.UUID;

/**
 * Call handler identified by callId. A random UUID is used when no id is given.
 */
public class NativeCall extends CallHandler {

    private boolean voipMode = false;

    public NativeCall() {
        callId = UUID.randomUUID().toString();
    }

    public NativeCall(String id) {
       callId = id;
    }

    /**
     * Success means the wrapper returned 0, but call_ and callVoip_ always return 1, so these
     * methods return false.
     */
    public boolean audioCall(String param1, String param2, String param3, String param4, int id) {
        if (voipMode)
            return ZangiWrapper.callVoip_(param1, "audio", param2, 2, getCallId(), param4, id) == 0;
        else
            return ZangiWrapper.call_(param1, "audio", param2, param3, 2, getCallId(), param4, id) == 0;
    }

    public boolean videoCall(String param1, String param2, String param3, String param4, int id) {
        // In VoIP mode a video call is placed with the "audio" label and no sdp.
        if (voipMode)
            return ZangiWrapper.callVoip_(param1, "audio", param2, 2, getCallId(), param4, id) == 0;
        else
            return ZangiWrapper.call_(param1, "video", param2, param3, 2, getCallId(), param4, id) == 0;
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

    /**
     * Arguments are reordered: the last parameter becomes the first argument of trying_.
     */
    public boolean tryingCall(String param2, String param3, String param1) {
        return ZangiWrapper.trying_(getCallId(), param2, param3, param1) == 0;
    }

    /**
     * failCall always returns 1 from the wrapper, so this always reports false.
     */
    public boolean failCall(CallState state, boolean stopPorts) {
        return ZangiWrapper.failCall(state, stopPorts, getCallId()) == 0;
    }

    /**
     * The fake call passes param2 as uuid and the call id as caller. param3 is unused.
     */
    public boolean fakeCall(String param2, String param3, int param1, int id) {
        return ZangiWrapper.callFake(param2, "audio", "gsm", 2, getCallId(), param1, id) == 0;
    }
}
