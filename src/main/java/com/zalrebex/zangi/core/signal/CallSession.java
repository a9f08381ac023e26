/*
 * Holds one call's state, parties, mute and video flags and start time, and mirrors every state
 * change into the recent-call record returned by getRecentCall. The incoming and inCall flags are
 * written only by setState, and later transitions read flags set by earlier ones, so the order of
 * states decides the record's type and times. getRecentCall must return a non-null record whenever
 * setState runs.
 */
package com.zalrebex.zangi.core.signal;

import android.os.SystemClock;

import com.zalrebex.zangi.core.media.MediaHandler;
import com.zalrebex.zangi.core.model.CallStats;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;

public abstract class CallSession extends CallBase {

    public static enum CallState {NONE ,
        INCOMING, IN_PROGRESS, ANSWERING, REMOTE_RINGING,
        EARLY_MEDIA, IN_CALL, TERMINATED}

    private boolean          started = false;
    private final CallStats callData = new CallStats();
    protected CallState      state    = CallState.NONE;

    /**
     * Monotonic milliseconds from SystemClock.elapsedRealtime, stamped on entering IN_CALL, so it
     * suits duration math but not display as a date; the record gets wall-clock time separately.
     */
    private long     startTime;

    protected MediaHandler mediaSession;

    private String  localNumber;
    private String  remoteNumber;
    protected boolean  videoEnabled;

    private String  extraInfo;

    protected boolean  muted;

    private boolean incoming;
    private boolean outgoing;
    private boolean inCall;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public MediaHandler getMediaSession() {
        return mediaSession;
    }

    public CallState getState() {
        return state;
    }

    /* Changes the state and updates the recent-call record to match it */
    public void setState(CallState nextState) {
        state = nextState;
        RecentItem r = getRecentCall();
        r.setNote(getLocalNumber());
        switch (nextState) {
            case INCOMING:
                incoming = true;
                break;
            case IN_PROGRESS:
            case NONE:
                incoming = false;
                outgoing = true;
                r.setType(RecentType.OUTGOING);
                break;
            case IN_CALL:
                outgoing = false;
                inCall = true;
                setStartTime(SystemClock.elapsedRealtime());
                r.setStartTime(System.currentTimeMillis());

                // incoming was set by an earlier INCOMING transition and is cleared only by a
                // later NONE or IN_PROGRESS: INCOMING then IN_CALL gives INCOMING, while
                // IN_PROGRESS then IN_CALL gives OUTGOING.
                r.setType(incoming ? RecentType.INCOMING : RecentType.OUTGOING);
                break;
            case TERMINATED:
                    // inCall stays true once IN_CALL is reached, so only connected calls get an
                    // end time; an INCOMING call terminated before IN_CALL becomes MISSED, and an
                    // unanswered outgoing call keeps its OUTGOING type with no end time.
                    if (inCall) {
                    r.setEndTime(System.currentTimeMillis());
                } else {
                    if (incoming) {
                        r.setType(RecentType.MISSED);
                    }
                }
                break;
            default:
                r.setType(RecentType.FAILED);
                break;
        }
    }
    public boolean isIncoming() {
        return incoming;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isActive() {
        return state != CallState.NONE && state != CallState.TERMINATED;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean mute) {
        muted = mute;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setLocalNumber(String number) {
        localNumber = number;
    }

    public String getLocalNumber() {
        return localNumber;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String number) {
        // A number equal to the local number is ignored and the previous remote number is kept; a
        // null number throws NullPointerException.
        if (!number.equals(localNumber)) {
            remoteNumber = number;
        }
    }

    public void setExtraInfo(String data) {
        extraInfo = data;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
