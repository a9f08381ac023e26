package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.CallSession.CallState;

/**
 * Call controls whose results are queued or only local. Each control method returns true no matter
 * what the native side does.
 */
public class CallHandler extends CallBackend {

    /**
     * flag becomes stopPorts for accept and decline.
     */
    private Boolean flag = false;

    public boolean callWithInvite(String audioCodecs, String videoCodecs, String bluetoothAddress) {
        // The call id is passed third, and acceptCall_ uses that position as the native uuid.
        ZangiWrapper.InviteThread.getInstance().acceptCallInvite(audioCodecs, videoCodecs, getCallId(), bluetoothAddress, flag);
        return true;
    }

    public boolean hangup(CallState state) {
        ZangiWrapper.hangupCall_(getCallId(), state);
        return true;
    }

    public boolean hangupFake(CallState state) {
        ZangiWrapper.hangupFakeCall(getCallId(), state);
        return true;
    }


    public boolean hangupAnswering(CallState state) {
        ZangiWrapper.hangupAnsweringCall(getCallId(), state);
        return true;
    }

    public boolean hangupResult(CallState state) {
        ZangiWrapper.hangupCallResult(getCallId(), state);
        return true;
    }

    public boolean decline() {
        ZangiWrapper.declineCall_(getCallId(), flag);
        return true;
    }

    public boolean getFlag() {
        // This locks on the current Boolean value, and setFlag replaces that object, so the lock
        // gives no mutual exclusion across a change.
        synchronized (flag) {
            return flag;
        }
    }

    public void setFlag(boolean flag) {
        synchronized (this.flag) {
            this.flag = flag;
        }
    }

    public boolean close() {
        ZangiWrapper.closeCall_(getCallId());
        return true;
    }
}
