/*
 * Bridges Java and the native engine through JNI. Static native methods cover the session, calls,
 * messaging, media and groups, while the Java wrappers ending in an underscore first fire an
 * RtmpEvent to the registered rtmpCallBack and then queue the native request on InviteThread, so
 * the caller gets a fixed return code before the native call has run. Four static callback fields,
 * set through the setters, receive events and responses from the public handler methods.
 * rtmpCallBack and requestCallBack are used without null checks, so they must be registered before
 * any call wrapper or eventHandler and serviceHandler run.
 */
package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.HandlerThread;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.signal.CallSession.CallState;
import com.zalrebex.zangi.core.util.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ZangiWrapper {

    /**
     * Calling any native method before its library is loaded throws UnsatisfiedLinkError.
     */
    public static native void onNetChange(int type);

    public static native void init(String externalPath, String deviceId);

    public native static int start(String clientId, int protocol, String sipServer,
            String login, String password, String device,
            String brand, String model, String lang, String os, String version, int clientVersion, int extra, final AudioProcessSettings ncSettings, int flags, int logLevel, int loginMode);

    public native static int stop();

    public native static int trying(String uuid, String displayName, String destinationNumber, String sdp, int mediaFlags);

    /**
     * Private, so it is reached only through InviteThread.callInvite and always runs on the invite
     * thread.
     */
    private native static int call(String uuid, String displayName, String destinationNumber, String sdp, int mediaFlags,
                                   String caller, String extra, int someArg);

    /**
     * Same as call but without an sdp argument; reached only through InviteThread.callVoipInvite.
     */
    private native static int callVoip(String uuid, String displayName, String destinationNumber, int mediaFlags,
                                   String caller, String extra, int someArg);

    public native static int prepareCall(String id);

    public native static int acceptCall(String uuid, String param1, String param2,
            String param3, int flags);

    public native static int hangupCall(String uuid);

    public native static int closeCall(String uuid);

    public native static int holdCall(String uuid, boolean hold);

    public native static int declineCall(String uuid);

    public native static int sendTyping(String caller, boolean isImmediate);

    public native static int sendUserStatus(String payload);

    public native static int sendMessage(byte[] header, byte[] body);

    public native static int sendMessageSeen(String messageId);

    public native static int messageProcessEnd(String flag);

    public native static int checkMessageStatus(String messageId);

    public native static int reconnect(int flag);

    public native static int unRegister(boolean keepConnection);

    public native static int sendMessageJoinSecret(String contactId);

    public native static int sendMessageLeaveSecret(String contactId);

    public native static int videoOn(boolean videoOn);

    public native static void sendAudio(byte[] data, int length);

    public native static int isConnected();

    public native static int setAppState(boolean isForeground);

    public native static int setSpeakerphoneOn(boolean toggle);

    public native static int requestUserStatus(String contactId);

    public native static int requestUsersStatus(String contactId);

    public native static int setVideoHandler(ProxyVideoConsumerCallback video);

    public native static int sendPing();

    public native static int initAudioProcess(int sessionId, int audioSessionId);

    public native static int getAudioRate();

    public native static int destroyAudioProcess();

    public native static int getAudio(byte[] buffer, int length);

    public native static int httpRequest(String url, String body, String token);

    public native static int sendDeliveryMessage(String data);

    public native static int sendDtmf(String destination, String dtmfChar);

    public native static int getAudioBlockCountry();

    public native static int getVideoBitrate();

    public native static int getVideoResoultion();

    public native static long getLastPacketTime();

    public native static int startVideo();

    public native static int stopVideo();

    public native static void setAudioBlockCountry(int lastSeen);

    public native static int fileTransferSendFile(String src, String type, String destAddr, int msgType);

    public native static int fileTransferAccept(String chatType, String callId, String from);

    public native static int fileTransferReject(String fromAddr, String chatId);

    public native static int fileTransferCancel(String fromAddr, String chatId);

    public native static int sendVideo(byte[] dataBuf, int dataBufLen, int localVideoWidth, int localVideoHeight, int rotation);

    public native static int convertForMediaConverter(ByteBuffer srcYbuf, ByteBuffer dstYbuf, int oformat,
            int iRotateVal, int video_width, int video_height, int encoderBitStream);

    public native static void initVideoSession(int width, int height);

    public native static long getLastCallTrafficBytes();

    public native static int canChangeResolution();

    public native static int changeVideoResolution(int porch, int numb);

    public native static void updateAudioSettings(AudioProcessSettings ncSettings);

    public native static int sendCreateGroup(String text);

    public native static int sendJoinGroup(String text);

    public native static int sendInviteMembersToJoinGroup(String text);

    public native static int sendKickMemberFromGroup(String text);

    public native static int sendLeaveFromGroup(String text);

    public native static int sendChangeGroupName(String text);

    public native static int sendChangeGroupAvatar(String text);

    public native static int sendChatGroupINFO(String text);

    /**
     * Plain passthrough that runs on the caller's thread, with no event and no queueing.
     */
    public static int prepareCall_(String msgId) {
        return prepareCall(msgId);
    }

    /**
     * Fixes mediaFlags at 2 and runs the native trying synchronously on the caller's thread.
     */
    public static int trying_(String uuid, String displayName, String destinationNumber, String sdp) {
        return trying(uuid, displayName, destinationNumber, sdp, 2);
    }

    /**
     * Only a positive sendPing result counts as sent, so zero and negative codes both give false.
     */
    public static boolean isPingSent() {
        int res = sendPing();
        if (res > 0) {
            return true;
        }
        return false;
    }

    /**
     * The CLOSED event fires synchronously, and the native hangup is queued only when the state is
     * not NONE, so a call still in NONE gets the event alone. It returns 0 at once; the native
     * result is only logged on the invite thread.
     */
    public static int hangupCall_(String uuid, CallState callState) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        rtmpCallBack.onEvent(rtmpEvent);
        if (!CallState.NONE.equals(callState)) {
             InviteThread.getInstance().hangupInvite(uuid);
        }
        return 0;
    }

    /**
     * Only fires the CLOSED event; no native request is made, whatever the state.
     */
    public static int hangupFakeCall(String uuid, CallState callState) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        rtmpCallBack.onEvent(rtmpEvent);
        return 1;
    }

    /**
     * Same flow as hangupCall_ but announces RTMP_STATUS_CLOSE_ANSWERING and returns 1.
     */
    public static int hangupAnsweringCall(String uuid, CallState callState) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_STATUS_CLOSE_ANSWERING);
        rtmpCallBack.onEvent(rtmpEvent);
        if (!CallState.NONE.equals(callState)) {
            InviteThread.getInstance().hangupInvite(uuid);
        }
        return 1;
    }

    /**
     * Same flow as hangupCall_ but announces RTMP_STATUS_CLOSE_CALL_RESULT and returns 1.
     */
    public static int hangupCallResult(String uuid, CallState callState) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_STATUS_CLOSE_CALL_RESULT);
        rtmpCallBack.onEvent(rtmpEvent);
        if (!CallState.NONE.equals(callState)) {
            InviteThread.getInstance().hangupInvite(uuid);
        }
        return 1;
    }

    /**
     * Unlike the hangup wrappers, it queues the native close without checking any state.
     */
    public static int closeCall_(String uuid) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        rtmpCallBack.onEvent(rtmpEvent);
        InviteThread.getInstance().closeInvite(uuid);
        return 0;
    }

    /**
     * Fires ACCEPTED, then with stopPorts set returns 0 without a native accept; otherwise it
     * calls acceptCall synchronously on the current thread with flags 2 and returns its code. When
     * reached through acceptCallInvite, both steps run on the invite thread.
     */
    public static int acceptCall_(String audioCodecs, String videoCodecs, String uuid, String bluetoothAddress, boolean stopPorts) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_ACCEPTED);
        rtmpCallBack.onEvent(rtmpEvent);
        if (stopPorts) {
            return 0;
        }
        return acceptCall(uuid, audioCodecs, videoCodecs, bluetoothAddress, 2);
    }

    public static int holdCall_(String uuid, boolean hold) {
        return holdCall(uuid, hold);
    }

    public static int failCall(CallState state, boolean stopPorts, String uuid) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_FAILED);
        rtmpCallBack.onEvent(rtmpEvent);
        // INCOMING with stopPorts false declines; any other state except NONE hangs up. For
        // example, INCOMING with stopPorts true hangs up, and NONE makes no native request.
        if (CallState.INCOMING.equals(state) && !stopPorts) {
            InviteThread.getInstance().declineInvite(uuid);
        } else if (!CallState.NONE.equals(state)) {
            InviteThread.getInstance().hangupInvite(uuid);
        }
        return 1;
    }

    public static int declineCall_(String uuid, boolean stopPorts) {
        // The CANCELED event always fires, but stopPorts true skips the native decline.
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, uuid, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CANCELED);
        rtmpCallBack.onEvent(rtmpEvent);
        if (!stopPorts) {
            InviteThread.getInstance().declineInvite(uuid);
        }
        return 1;
    }

    public static int call_(String uuid, String displayName, String destinationNumber, String sdp, int mediaFlags,
                            String caller, String extra, int bitrate) {
        // The event carries caller, not uuid, in its id slot, matching how NativeCall passes its
        // call id as caller. The native call is queued and 1 returned before it runs.
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, caller, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        rtmpCallBack.onEvent(rtmpEvent);
        InviteThread.getInstance().callInvite(uuid, displayName, destinationNumber, sdp, mediaFlags,
                caller, extra, bitrate);
        return 1;
    }

    /**
     * Announces an outgoing call but makes no native request, so no media or signaling starts
     * here.
     */
    public static int callFake(String uuid, String displayName, String destinationNumber, int mediaFlags,
            String caller, int megaType, int bitrate) {
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, caller, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        rtmpCallBack.onEvent(rtmpEvent);
        return 1;
    }

    public static int callVoip_(String uuid, String displayName, String destinationNumber, int mediaFlags,
            String caller, String extra, int bitrate) {

        // Same flow as call_, queuing the VoIP variant, which takes no sdp.
        RtmpEvent rtmpEvent = new RtmpEvent(null, null, caller, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        rtmpCallBack.onEvent(rtmpEvent);
        InviteThread.getInstance().callVoipInvite(uuid, displayName, destinationNumber, mediaFlags,
                caller, extra, bitrate);

        return 1;
    }

    /**
     * Shared by all callers for the life of the process; each setter replaces the previous
     * listener, and only msgCallBack and statisticListener are null-checked before use.
     */
    private static RtmpCallback       rtmpCallBack;
    private static RequestCallBack    requestCallBack;
    private static MessageCallback    msgCallBack;
    private static StatisticListener statisticListener;

    public static void eventHandler(RtmpEvent event) {
        // Forwards the event unchanged to rtmpCallBack, on whatever thread invoked this method.
        rtmpCallBack.onEvent(event);
    }

    public static void statisticsHandler(int rx, int tx, double avg, double jitter, double loss, int packets, int directionReceive) {
        // The listener is optional, but the debug log is written either way.
        if (statisticListener != null) {
            statisticListener.updateStatistic(rx, tx, avg, jitter, loss, packets, directionReceive);
        }
        Logger.debug("statisticsHandler", String.format("statisticsHandler rx=%d, tx=%d, av=%f", rx, tx, avg));
    }

    public static void statisticsBCHandler(int rx, int tx, int av) {
        if (statisticListener != null) {
            statisticListener.updateBCStatistic(rx, tx, av);
        }
        // Only rx is logged, labeled as the bundle count; tx and av reach only the listener.
        Logger.debug("statisticsBCHandler", String.format("statisticsBCHandler boundleCount=%d", rx));
    }

    public static void statisticsAcceptTimeHandler(int rx) {
        Logger.debug("statisticsAcceptTimeHandler", String.format("statisticsAcceptTimeHandler acceptTime=%d", rx));
    }

    public static void serviceHandler(String msg, String responseMsg) {
        // Runs before the log line, so if requestCallBack is unset the NullPointerException also
        // skips the log.
        requestCallBack.onResponse(msg, responseMsg);
        Logger.debug("serviceHandler", msg + responseMsg);
    }

    public static void serviceHandler(byte[] msg, byte[] responseMsg) {
        if (msg != null && responseMsg != null) {
            // msg is decoded with the platform default charset but responseMsg explicitly as
            // UTF-8; a null in either only logs an error and the callback is not called.
            serviceHandler(new String(msg), new String(responseMsg, Charset.forName("UTF-8")));
        } else {
            Logger.error("ZangiWrapper", "Got null in serviceHandler(byte[], byte[])");
        }
    }

    public static void chatHandler(MessageEvent event) {
        // Without a registered callback the message event is dropped silently.
        if (msgCallBack != null) {
            msgCallBack.onMessageEvent(event);
        }
    }

    public static void setRtmpCallBack(RtmpCallback rtmpCallBack) {
        ZangiWrapper.rtmpCallBack = rtmpCallBack;
    }

    public static void setRequestCallBack(RequestCallBack requestCallBack) {
        ZangiWrapper.requestCallBack = requestCallBack;
    }

    public static void setMsgCallBack(MessageCallback msgCallBack) {
        ZangiWrapper.msgCallBack = msgCallBack;
    }

    public static void setStatisticListener(StatisticListener statisticListener) {
        ZangiWrapper.statisticListener = statisticListener;
    }

    public static String getIpAddress() {
        String ip = AppServices.getInstance().getNetworkService().getIpAddress();
        // Logged before the null check, so the log can show "null" while the caller receives an
        // empty string.
        Logger.info("ZangiWrapper", "getIpAddress = " + ip);
        if (ip == null) {
            return "";
        }
        return ip;
    }

    public static native long getEncriptionKey(boolean param2);

    /* Runs the native call-control requests on a dedicated background thread */
    public static class InviteThread extends HandlerThread {

        /**
         * Bound to this thread's looper in the constructor; every invite method posts through it.
         */
        Handler        handler  = null;
        static InviteThread instance = null;

        InviteThread() {
            super("InviteHandlerThread");
            // start must come before getLooper, which waits until the thread's looper is prepared;
            // without start getLooper would return null and the Handler constructor would fail.
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Lazy init is synchronized on the class, so only one thread is created at a time.
         */
        public static synchronized InviteThread getInstance() {
            // Also recreates the thread after quitThread has cleared the instance.
            if (instance == null) {
                instance = new InviteThread();
            }
            return instance;
        }

        public static synchronized void quitThread() {
            if (instance != null) {
                // Locking the instance waits for any invite method that is posting on it; quit
                // then discards queued requests that have not started, so pending hangups or
                // declines are dropped.
                synchronized (instance) {
                    instance.quit();
                }
                // Clearing the reference makes the next getInstance start a new thread.
                instance = null;
            }
        }

        synchronized void callInvite(final String uuid, final String displayName,
                final String destinationNumber, final String sdp,
                final int mediaFlags, final String caller,
                final String extra, final int bitrate) {
            // post returns at once, and the native result is only logged, never returned to the
            // caller.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "call_ res = " + call(uuid, displayName, destinationNumber, sdp, mediaFlags, caller, extra, bitrate));
                }
            });
        }


        synchronized void callVoipInvite(final String uuid, final String displayName,
                                         final String destinationNumber, final int mediaFlags,
                                         final String caller, final String extra,
                                         final int bitrate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "call_ res = " + callVoip(uuid, displayName, destinationNumber, mediaFlags, caller, extra, bitrate));
                }
            });
        }

        synchronized void acceptCallInvite(final String audioCodecs, final String videoCodecs,
                final String uuid, final String bluetoothAddress, final boolean stopPorts) {
            // Runs acceptCall_ on the invite thread, so both its ACCEPTED event and any native
            // accept happen there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "acceptCall_ res = " + acceptCall_(audioCodecs, videoCodecs, uuid, bluetoothAddress, stopPorts));
                }
            });
        }

        synchronized void hangupInvite(final String uuid) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The result of hangupCall is only logged.
                    Logger.info("InviteHandlerThread", "hangupCall res = " + hangupCall(uuid));
                }
            });
        }

        synchronized void declineInvite(final String uuid) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The result of declineCall is only logged.
                    Logger.info("InviteHandlerThread", "declineCall res = " + declineCall(uuid));
                }
            });
        }

        synchronized void closeInvite(final String uuid) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The result of closeCall is only logged.
                    Logger.info("InviteHandlerThread", "closeCall res = " + closeCall(uuid));
                }
            });
        }

    }

}
