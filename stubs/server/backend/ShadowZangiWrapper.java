// Stands in for the native signalling library (libzangicore) under Robolectric, installed as a
// shadow of ZangiWrapper by robolectric.properties. The natives the app calls become frames to
// SignalServer over loopback (host and port as the app gives them to start); the frames that come
// back are handed to the app through ZangiWrapper's own static handlers, as the library called
// them: eventHandler (connection, registration, calls), chatHandler (messages, receipts, typing,
// presence) and serviceHandler (forwarded HTTP requests). Audio and video are devices: their
// natives keep the defaults (nothing sent, silence read) at a 16 kHz rate.
package backend;

import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@Implements(ZangiWrapper.class)
public class ShadowZangiWrapper {
    private static volatile SignalLink link;
    private static volatile boolean registered;
    private static volatile String host;
    private static volatile String login;
    private static volatile String password;

    @Implementation
    protected static int start(String clientId, int protocol, String sipServer, String login,
            String password, String device, String brand, String model, String lang, String os,
            String version, int clientVersion, int extra, AudioProcessSettings ncSettings, int flags,
            int logLevel, int loginMode) {
        stop();
        ShadowZangiWrapper.host = sipServer;
        ShadowZangiWrapper.login = login;
        ShadowZangiWrapper.password = password;
        connect(protocol);
        return 0;
    }

    /** Opens a new link to the host of the last start on the port and signs in there. */
    private static void connect(int port) {
        Thread connect = new Thread(() -> {
            try {
                SignalLink opened = SignalLink.connect(host, port, ShadowZangiWrapper::onFrame);
                link = opened;
                event(RtmpEventType.RTMP_STATUS_EVENT_TCPCONNECTED);
                opened.send("op", "login", "user", login, "password", password);
            } catch (IOException e) {
                event(RtmpEventType.RTMP_STATUS_EVENT_TCPDISCONNECTED);
            }
        }, "signal-connect");
        connect.start();
    }

    @Implementation
    protected static int stop() {
        SignalLink old = link;
        link = null;
        registered = false;
        if (old != null) {
            old.close();
        }
        return 0;
    }

    /** Connects again, on the port given, with the host and account of the last start. */
    @Implementation
    protected static int reconnect(int port) {
        stop();
        connect(port);
        return 0;
    }

    @Implementation
    protected static int unRegister(boolean keepConnection) {
        stop();
        event(RtmpEventType.RTMP_REG_EVENT_TYPE_UNREGISTRATION_SUCCESS);
        return 0;
    }

    @Implementation
    protected static int isConnected() {
        return registered ? 1 : 0;
    }

    @Implementation
    protected static long getLastPacketTime() {
        SignalLink current = link;
        return current == null ? 0 : current.lastFrameTime();
    }

    /** The rate of the audio the library hands over and takes, 16 kHz mono. */
    @Implementation
    protected static int getAudioRate() {
        return 16000;
    }

    @Implementation
    protected static int sendPing() {
        return send("op", "ping");
    }

    @Implementation
    protected static int sendMessage(byte[] header, byte[] body) {
        return send("op", "msg", "body", new String(header, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static int sendDeliveryMessage(String data) {
        return send("op", "delivered", "body", data);
    }

    @Implementation
    protected static int sendMessageSeen(String messageId) {
        return send("op", "seen", "body", messageId);
    }

    @Implementation
    protected static int sendTyping(String caller, boolean isImmediate) {
        return send("op", "typing", "body", caller, "on", isImmediate);
    }

    @Implementation
    protected static int requestUserStatus(String contactId) {
        return send("op", "status", "body", contactId);
    }

    @Implementation
    protected static int sendUserStatus(String payload) {
        return send("op", "showStatus", "body", payload);
    }

    @Implementation
    protected static int httpRequest(String url, String body, String token) {
        // the app passes its request id, the URL and the parameters as JSON, in that order
        return send("op", "http", "id", url, "url", body, "body", token);
    }

    @Implementation
    protected static int call(String uuid, String displayName, String destinationNumber, String sdp,
            int mediaFlags, String caller, String extra, int someArg) {
        // the app passes the number called first and its call id as caller
        return send("op", "call", "to", uuid, "callId", caller, "video", displayName);
    }

    @Implementation
    protected static int callVoip(String uuid, String displayName, String destinationNumber,
            int mediaFlags, String caller, String extra, int someArg) {
        // a call in VoIP mode goes out to the phone network
        return send("op", "call", "to", uuid, "callId", caller, "video", displayName, "out", true);
    }

    @Implementation
    protected static int trying(String uuid, String displayName, String destinationNumber, String sdp, int mediaFlags) {
        return send("op", "trying", "callId", uuid);
    }

    @Implementation
    protected static int acceptCall(String uuid, String param1, String param2, String param3, int flags) {
        return send("op", "accept", "callId", uuid);
    }

    @Implementation
    protected static int hangupCall(String uuid) {
        return send("op", "hangup", "callId", uuid);
    }

    @Implementation
    protected static int closeCall(String uuid) {
        return send("op", "hangup", "callId", uuid);
    }

    @Implementation
    protected static int declineCall(String uuid) {
        return send("op", "decline", "callId", uuid);
    }

    @Implementation
    protected static int holdCall(String uuid, boolean hold) {
        return send("op", "hold", "callId", uuid, "hold", hold);
    }

    @Implementation
    protected static int sendDtmf(String destination, String dtmfChar) {
        return send("op", "dtmf", "callId", destination, "digit", dtmfChar);
    }

    @Implementation
    protected static int videoOn(boolean videoOn) {
        return send("op", "video", "on", videoOn);
    }

    // Group signalling: the app hands the group as ZangiGroupChatJson text; SignalServer keeps
    // the groups and answers with the ZLChatGroup_* inst messages.
    @Implementation
    protected static int sendCreateGroup(String text) {
        return send("op", "group", "kind", "create", "body", text);
    }

    @Implementation
    protected static int sendChatGroupINFO(String text) {
        return send("op", "group", "kind", "info", "body", text);
    }

    @Implementation
    protected static int sendInviteMembersToJoinGroup(String text) {
        return send("op", "group", "kind", "invite", "body", text);
    }

    @Implementation
    protected static int sendJoinGroup(String text) {
        return send("op", "group", "kind", "join", "body", text);
    }

    @Implementation
    protected static int sendKickMemberFromGroup(String text) {
        return send("op", "group", "kind", "kick", "body", text);
    }

    @Implementation
    protected static int sendLeaveFromGroup(String text) {
        return send("op", "group", "kind", "leave", "body", text);
    }

    @Implementation
    protected static int sendChangeGroupName(String text) {
        return send("op", "group", "kind", "rename", "body", text);
    }

    @Implementation
    protected static int sendChangeGroupAvatar(String text) {
        return send("op", "group", "kind", "avatar", "body", text);
    }

    /** 1 when the frame went out, else 0, as the library's counts. */
    private static int send(Object... frame) {
        SignalLink current = link;
        return current != null && current.send(frame) ? 1 : 0;
    }

    private static void onFrame(Map<String, Object> frame) {
        if (frame == null) {
            if (registered) {
                registered = false;
                event(RtmpEventType.RTMP_STATUS_EVENT_TCPDISCONNECTED);
            }
            return;
        }
        if (frame.containsKey("http")) {
            ZangiWrapper.serviceHandler((String) frame.get("http"), (String) frame.get("body"));
            return;
        }
        RtmpEventType type = RtmpEventType.fromCode((Integer) frame.get("ev"));
        if (type.getCode() >= RtmpEventType.RTMP_CHAT_EVENT_BEGIN.getCode()
                && type.getCode() <= RtmpEventType.RTMP_CHAT_EVENT_END.getCode()) {
            String inst = (String) frame.get("inst");
            ZangiWrapper.chatHandler(new MessageEvent(type, (String) frame.get("msg"),
                    inst == null ? null : InstMessageType.valueOf(inst)));
            return;
        }
        if (type == RtmpEventType.RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS) {
            registered = true;
        }
        Object time = frame.get("time");
        ZangiWrapper.eventHandler(new RtmpEvent((String) frame.get("type"), (String) frame.get("number"),
                (String) frame.get("name"), (String) frame.get("callId"), null, null, null,
                (String) frame.get("settings"), (String) frame.get("callType"),
                Boolean.TRUE.equals(frame.get("bData")), type.getCode(), 0,
                time == null ? 0 : ((Number) time).longValue()));
    }

    private static void event(RtmpEventType type) {
        ZangiWrapper.eventHandler(new RtmpEvent((String) null, null, null, null, null, null, null, null, null,
                false, type.getCode(), 0, 0));
    }
}
