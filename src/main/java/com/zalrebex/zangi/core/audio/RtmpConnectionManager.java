/*
 * Keeps one signalling connection to the media server alive and turns the wrapper's callback
 * events into app-wide Intent broadcasts for registration, calls and the recent-call list. The
 * single instance owns a SignalCall and registers an RtmpEventListener with the wrapper. start()
 * launches three threads that share the connection state, the port-choice fields and
 * socketEnabledInBackground: EventTimeOutThread runs the connect and retry loop, while
 * WakeFromPushThread and AlarmThread probe the link by ping and last-packet time and wake the
 * event thread when it looks dead. Events are handled under AvSession.LOCK and are dropped unless
 * start() has finished and stop() has not begun. stop() halts the probing threads first, then
 * joins the event thread, which unregisters on its way out.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.ToastEventType;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiToastEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.service.ConnectionManager;
import com.zalrebex.zangi.core.service.RecentManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallBase.ConnectionState;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.SignalCall;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.Predicate;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.zalrebex.zangi.core.wrapper.NativeCall;
import com.zalrebex.zangi.core.wrapper.RtmpCallback;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets preferences and the network service from BaseService, and serves callers through the
 * ConnectionManager interface. All call and registration state seen by the UI leaves this class as
 * broadcast Intents, never as direct callbacks.
 */
public class RtmpConnectionManager extends BaseService implements ConnectionManager {
    private static final String TAG = RtmpConnectionManager.class.getSimpleName();
    /**
     * Packet-silence limit in ms for the foreground when the socket is allowed to stay up in the
     * background; the event thread adds WAIT_TIME before it reconnects.
     */
    private static final long THREAD_TIMEOUT = 60000;
    /**
     * Grace in ms added to the silence limit, and also the pause held after a successful connect
     * before the event thread re-evaluates.
     */
    private static final long WAIT_TIME = 30000;
    private static final int RTMP_RECONNECT_INTERVAL = 3000;
    /**
     * Back-off between failed connect attempts, shared by all instances and threads. In the
     * background it doubles after each failure while it is below 720000 ms: 3000, 6000, 12000 and
     * so on up to 384000, which becomes 768000 and then stays there. It goes back to 3000 on a
     * background-mode change or a push wake.
     */
    private static volatile long reconnectIntervalMillis = RTMP_RECONNECT_INTERVAL;
    /**
     * Ping-probe window in ms; the connect loop waits twice this long (8000 ms) for registration
     * events after each attempt.
     */
    private static final int CHECK_TIMEOUT = 4000;
    /**
     * Packet-silence limit in ms for the background when the socket stays up there.
     */
    private static final int BG_THREAD_TIMEOUT = 600000;
    /**
     * Set from the server's flag in the registration-success event. When false, the background
     * keeps no socket: the threads skip pinging and the event thread drops the connection while
     * the app is idle in the background.
     */
    private boolean socketEnabledInBackground = true;
    /**
     * AlarmThread asks for a reconnect once no packet has arrived for longer than this many ms.
     */
    private static final int MAX_METHOD_TIMEOUT = 120000;
    /**
     * How long the event thread keeps a background connection without calls when the socket is not
     * allowed in the background, before it unregisters.
     */
    private static final int ALARM_WAIT_TIME = 90000;
    /**
     * Set to CONNECTED on registration success and cleared in startRtmpLoop when a foreground
     * reconnect begins, so each such drop restarts the 7000 ms check phase only once.
     */
    private static ConnectionState lastConnectionState = ConnectionState.NONE;

    // Zip codes for which a failed login switches connection attempts to port 80
    static List<String> blockedCountryCodes = new ArrayList<String>();
    static {
        // Entries are matched as whole strings with List.contains, so a stored code matches only
        // when it equals an entry, never by prefix.
        blockedCountryCodes.add("20");
        blockedCountryCodes.add("92");
        blockedCountryCodes.add("93");
        blockedCountryCodes.add("94");
        blockedCountryCodes.add("212");
        blockedCountryCodes.add("222");
        blockedCountryCodes.add("223");
        blockedCountryCodes.add("225");
        blockedCountryCodes.add("226");
        blockedCountryCodes.add("227");
        blockedCountryCodes.add("228");
        blockedCountryCodes.add("229");
        blockedCountryCodes.add("234");
        blockedCountryCodes.add("236");
        blockedCountryCodes.add("241");
        blockedCountryCodes.add("966");
        blockedCountryCodes.add("971");
    }

    /**
     * Created in start() and set to null in stop(); the other two threads hold this one and wake
     * it through its synchronized methods.
     */
    EventTimeOutThread eventTimeOutThread;
    /**
     * Probe thread resumed by wakeFromPush; it starts out paused.
     */
    WakeFromPushThread wakeFromPushThread;
    /**
     * Probe thread resumed on registration success, push wake and alarm ticks; it starts paused
     * unless the link is already CONNECTED.
     */
    AlarmThread alarmThread;
    private final SignalCall signalService;
    /**
     * Posts registration progress broadcasts on the main looper; it is created lazily in start()
     * and cleared in stop(), so each start gets a fresh one.
     */
    private Handler handler;
    /**
     * The three lifecycle flags are written under AvSession.LOCK in start()/stop() and read by
     * onEvent under the same lock, so events are dropped outside the started window.
     */
    protected boolean started = false;
    protected boolean starting = false;
    protected boolean stopping = false;

    /**
     * Start of the 7000 ms check phase reported by isCheckPhaseActive and getRemainingCheckTime;
     * reset on start, on a foreground reconnect after a loss, and on returning to the foreground
     * while disconnected.
     */
    private long lastCheckTimeMillis = new Date().getTime();
    /**
     * Last value passed to setBackgroundMode, default true; it is pushed to the wrapper after each
     * successful registration by applyBackgroundMode.
     */
    private boolean backgroundMode = true;

    /**
     * Must match the size of ports, because nextPort wraps portIndex when it reaches this value.
     */
    final int portCount = 2;
    /**
     * Index 0 is the primary port, tried first after a success or a push wake; the list is filled
     * in the constructor.
     */
    final ArrayList<Integer> ports = new ArrayList<>();
    private int portIndex = 0;
    /**
     * True after a successful connect or a push wake, so the next attempt goes straight to index
     * 0; a failed attempt clears it so retries rotate through the ports.
     */
    private boolean usePrimaryPort = false;
    /**
     * Set by checkAbcConnection after an attempt that reached TCP but not registration; while set,
     * nextPort returns 80 regardless of the other fields.
     */
    private boolean abcConnectionMode = false;
    /**
     * Stamped by the TCP-connected event and read by getRetryDelay to measure how long the TCP
     * handshake took.
     */
    private long tcpConnectedTimeMillis = 0;

    /**
     * Registers the event listener with the wrapper so native events reach this instance.
     * InstanceHolder creates exactly one instance.
     */
    public RtmpConnectionManager() {
        ports.add(5223);
        ports.add(443);
        ZangiWrapper.setRtmpCallBack(new RtmpEventListener(this));
        signalService = new SignalCall();
    }

    /**
     * Picks the port for the next attempt. Trace with usePrimaryPort false and portIndex 0: the
     * index goes to 1 and 443 is used, then it wraps to 0 and 5223 is used, alternating after
     * that. With usePrimaryPort true it is always 5223, and in ABC mode always 80.
     */
    private int nextPort() {
        int port;
        if (abcConnectionMode) {
            port = 80;
        } else {
            if (usePrimaryPort) {
                portIndex = 0;
                port = ports.get(portIndex);
            } else {
                portIndex++;
                if (portIndex == portCount) {
                    portIndex = 0;
                }
                port = ports.get(portIndex);
            }
        }
        return port;
    }

    /**
     * Scales the extra wait for registration by how long TCP took to connect after the attempt
     * began. For example, a TCP connect 4000 ms after timeBefore waits 8000 ms, 9000 ms waits
     * 30000, and 1000 ms waits 3000. A stamp older than timeBefore gives a negative delta and no
     * wait.
     */
    private long getRetryDelay(long timeBefore) {
        long delta = tcpConnectedTimeMillis - timeBefore;
        return (delta < 0)? 0 : ((delta > 8000)? 30000 : ((delta > 5000)? 16000 : ((delta > 3000)? 8000 : ((delta > 1500)? 6000 : 3000))));
    }

    /**
     * Returns true only when a zip code is stored and appears in blockedCountryCodes; with no
     * stored code it returns false and leaves ABC mode off.
     */
    private Boolean checkAbcConnection() {
        String zipCode = getPreferences().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        Boolean abcConnection = false;
        if (!StringUtils.isEmptyString(zipCode)) {
            abcConnection = blockedCountryCodes.contains(zipCode);
            Logger.info(TAG, "checking ABC connection mode = " + abcConnection);
        }
        return abcConnection;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that creation happen once even under concurrent callers.
     */
    private static class InstanceHolder {
        private static final RtmpConnectionManager instance = new RtmpConnectionManager();
    }

    public static RtmpConnectionManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Called on background changes and push wakes so the next retry does not inherit a long
     * background back-off.
     */
    public static void resetReconnectInterval() {
        reconnectIntervalMillis = RTMP_RECONNECT_INTERVAL;
    }

    /**
     * Bridges the wrapper callback to the owning manager, reading its fields and calling its
     * broadcast helpers directly.
     */
    static class RtmpEventListener implements RtmpCallback {
        private final RtmpConnectionManager owner;
        /**
         * Replaced with a new RecentCallManager each time an incoming call is rejected because
         * another call is active.
         */
        protected RecentManager recentManager;

        private RtmpEventListener(RtmpConnectionManager owner) {
            this.owner = owner;
        }

        /**
         * Runs the whole dispatch under AvSession.LOCK, so session lookups and state changes do
         * not interleave with start()/stop() flag changes. It returns -1 for a null event type or
         * when signalling is not running, and 0 otherwise.
         */
        @Override
        public int onEvent(final RtmpEvent wrapper) {
            synchronized (AvSession.LOCK) {
                int result = 0;
                RtmpEventType eventType = wrapper.getEventType();
                if (eventType == null) {
                    result = -1;
                    Logger.error(TAG, "ERROR: Received unsopported Event type");
                    Logger.error(TAG, "ERROR: Received unsopported Event type");
                    Logger.error(TAG, "ERROR: Received unsopported Event type");
                } else {
                    String sessionId = wrapper.getCallId();
                    boolean bData = wrapper.isbData();
                    String callNumber = wrapper.getCallNumber();
                    String displayName = wrapper.getDisplayName();
                    long callTime = wrapper.getCallTime();
                    Logger.info(TAG, String.format("!!!!! OnRtmpEvent (%s,%s, %s)", "Register", sessionId, eventType));
                    Logger.info(TAG, "PING-PONG OnRtmpEvent sessionId= " + sessionId);
                    // Events are acted on only after start() has set started and before stop()
                    // sets stopping.
                    if (owner.started && !owner.stopping) {
                        switch (eventType) {
                            // The event's boolean payload is forwarded as the text "true" or
                            // "false" in the invite event, and only for a live session.
                            case RTMP_STATUS_EVENT_VIDEO_ON:
                                Logger.info(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + eventType);
                                Logger.info(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + bData);
                                final AvSession videoOnSession = AvSession.getSession(sessionId);
                                if (videoOnSession != null && videoOnSession.getStatus() != ConnectionState.TERMINATED) {
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(videoOnSession.getSessionId(), InviteEventType.VIDEO_ON,
                                            videoOnSession.getMediaSession(), String.valueOf(bData)));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_INCOMING:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent INCOMING sessionId = " + sessionId);
                                // The media type is fixed to audio-video here, so the inner switch
                                // takes the first group of cases.
                                RtmpMediaType mediaType = RtmpMediaType.rtmp_media_audiovideo;
                                switch (mediaType) {
                                    case rtmp_media_audiovideo:
                                    case rtmp_media_audio:
                                    case rtmp_media_video:
                                        ZangiContact contact = null;
                                        // For numbers beginning with "87", the display name takes
                                        // the place of the caller number when it names a known
                                        // contact, an existing conversation, or at least one
                                        // stored message.
                                        if (callNumber.startsWith("87")) {
                                            if (!"".equals(wrapper.getDisplayName())) {
                                                contact = AppServices.getInstance().getContactService().findContactByNumber(wrapper.getDisplayName());
                                                if (contact != null || AppServices.getInstance().getStorageService().getConversationById(wrapper.getDisplayName()) != null || AppServices.getInstance().getStorageService().getMessages(wrapper.getDisplayName(), 1, 0).size() > 0) {
                                                    callNumber = wrapper.getDisplayName();
                                                }
                                                Logger.error(TAG, "Local contact " + contact);
                                            }
                                        }
                                        // A session may already exist for this id. Its wrapper
                                        // flag is cleared, and if it is already TERMINATED it is
                                        // hung up instead of raising a new incoming call.
                                        final AvSession oldSession = AvSession.getSession(sessionId);
                                        if (oldSession != null) {
                                            oldSession.setWrapperFlag(false);
                                            switch (oldSession.getState()) {
                                                case TERMINATED:
                                                    Logger.error(TAG, "Terminated call from push");
                                                    Logger.info(TAG, "PING-PONG Terminated call from push sessionId = " + sessionId);
                                                    oldSession.hangUp();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // The device counts as busy when any app session
                                            // exists or the telephony call state is not idle.
                                            TelephonyManager telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService("phone");
                                            final boolean callActive = AvSession.getSessionCount() > 0 ||
                                                    telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                                            // The session is created before the busy check so that
                                            // a rejected call can still take its number and time
                                            // from it.
                                            final AvSession incomingSession = AvSession.createIncomingSession(new NativeCall(sessionId), mediaType, callNumber, displayName);
                                            if (!callActive) {
                                                Logger.error(TAG, "!!!!! Incoming session " + incomingSession);
                                                Logger.info(TAG, "PING-PONG Broadcast INCOMING sessionId = " + sessionId);
                                                // With no other call, the UI is told of the incoming
                                                // call before the session is started.
                                                owner.broadcastInviteEvent(new ZangiInviteEventArgs(incomingSession.getSessionId(), InviteEventType.INCOMING, incomingSession.getMediaSession(), "Register"));
                                                incomingSession.startOutgoingCall();
                                            }
                                            else {
                                                // On a busy device the call is saved as MISSED and
                                                // the recent-tab badge is refreshed only when the
                                                // save reports a change. The session is then removed
                                                // and hung up.
                                                recentManager = new RecentCallManager();
                                                RecentItem recentItem = new RecentItem();
                                                recentItem.setNote(incomingSession.getLocalNumber());
                                                recentItem.setExtra(sessionId);
                                                recentItem.setStartTime(incomingSession.getCallDuration());
                                                recentItem.setType(RecentType.MISSED);
                                                boolean updateMissedCall = recentManager.saveRecentCall(recentItem, true);
                                                if (updateMissedCall) {
                                                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
                                                }
                                                Logger.info(TAG, "PING-PONG releaseSession sessionId = " + sessionId);
                                                AvSession.removeSession(incomingSession);
                                                incomingSession.hangUp();
                                            }
                                        }
                                        break;
                                    default:
                                        result = 0;
                                        Logger.error(TAG, "Invalid media type");
                                        break;
                                }
                                break;
                            // The time stamp feeds getRetryDelay, and the TCPCONNECTED state tells
                            // startRtmpLoop to wait longer for registration.
                            case RTMP_STATUS_EVENT_TCPCONNECTED:
                                if (owner.signalService != null) {
                                    Logger.info(TAG, "TCP CONNECTED!!!");
                                    owner.signalService.setState(ConnectionState.TCPCONNECTED);
                                    owner.tcpConnectedTimeMillis = System.currentTimeMillis();
                                }
                                break;
                            // Marks the link as ended and wakes the event thread from its wait, so
                            // reconnecting starts at once instead of after a timeout.
                            case RTMP_STATUS_EVENT_TCPDISCONNECTED:
                                if (owner.signalService != null) {
                                    Logger.info(TAG, "TCP DISCONNECTED!!!");
                                    owner.signalService.setState(ConnectionState.TERMINATED);
                                    owner.eventTimeOutThread.notifyThread();
                                }
                                break;
                            case RTMP_REG_EVENT_TYPE_UNREGISTRATION_SUCCESS:
                                if (owner.signalService != null) {
                                    owner.signalService.setState(ConnectionState.TERMINATED);
                                    owner.broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.UNREGISTRATION_OK, (short) 1, "Register"));
                                }
                                break;
                            // Order matters: the state must be CONNECTED before
                            // applyBackgroundMode, whose task checks the wrapper connection. The
                            // server's background-socket flag is stored before the alarm thread
                            // resumes, and it governs the ping decisions that follow.
                            case RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS:
                                if (owner.signalService != null) {
                                    AppServices.setServerTime(wrapper.getRegisterTime());
                                    AppServices.syncNetworkTime();
                                    owner.signalService.setState(ConnectionState.CONNECTED);
                                    owner.applyBackgroundMode();
                                    owner.alarmThread.setEnabledInBackgroundMode(bData);
                                    if (!bData) {
                                        Logger.error(TAG, "!!!!!!!!!!!!!!!!!!!!  SOCKET IN BG MODE FALSE from SERVER");
                                    }
                                    owner.alarmThread.resumeThread();
                                    lastConnectionState = ConnectionState.CONNECTED;
                                    ZangiWrapper.onNetChange(NetworkReachability.getReachability().getNetworkType());
                                    try {
                                        JSONObject jsonObject = new JSONObject(wrapper.getSettings());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        // Each settings block has its own try, so one failing
                                        // block leaves the others unaffected. Within a block a
                                        // missing key stops its remaining puts; for example, a
                                        // missing "stShare" key means neither "stInvite" nor "abc"
                                        // is applied.
                                        JSONObject jsonObject = new JSONObject(wrapper.getSettings());
                                        AppServices.getInstance().getConfigurationService().putInt(AppConstants.STICKER_SHARE_AVAILABLE, jsonObject.getInt("stShare"));
                                        AppServices.getInstance().getConfigurationService().putInt(AppConstants.STICKER_INVITE_AVAILABLE, jsonObject.getInt("stInvite"));
                                        ZangiWrapper.setAudioBlockCountry(jsonObject.getInt("abc"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }

                                    try {
                                        JSONObject jsonObject = new JSONObject(wrapper.getSettings());
                                        // An empty reseller value leaves any stored referral code
                                        // unchanged.
                                        String refCode = jsonObject.getString("reseller");
                                        if (refCode != null && !refCode.equals("")) {
                                            AppServices.getInstance().getStorageService().setSetting(AppConstants.REFERRAL_CODE, refCode);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Set on every successful registration, not only the first.
                                    AppServices.getInstance().getConfigurationService().putBoolean(AppConstants.FIRST_LOGIN_SUCCESS, true);
                                    // REGISTRATION_OK is broadcast only when the event carries a
                                    // message type.
                                    if (wrapper.getMessageType() != null) {
                                        owner.broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_OK, (short) 1, wrapper.getMessageType()));
                                    }
                                }
                                break;
                            case RTMP_REG_EVENT_TYPE_REGISTRATION_FAILURE:
                                final String checkTestMessageType = wrapper.getMessageType();
                                // Only a failure whose message contains "401 Unauthorized",
                                // compared case-insensitively, resets the state and tells the UI.
                                // Other failures change nothing here and are left to the event
                                // thread's timed retries.
                                if (checkTestMessageType != null && checkTestMessageType.toLowerCase().contains(("401 Unauthorized").toLowerCase()) && owner.signalService != null) {
                                    owner.signalService.setState(ConnectionState.NONE);
                                    owner.broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_NOK, (short) 1, wrapper.getMessageType()));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_ACCEPTED:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = " + sessionId);
                                final AvSession localSession = AvSession.getSession(sessionId);
                                // The isAnswered check makes a repeated ACCEPTED event for the
                                // same session a no-op.
                                if (localSession != null && localSession.getStatus() != ConnectionState.TERMINATED && !localSession.isAnswered()) {
                                    Logger.info(TAG, "Connection State = " + localSession.getStatus());
                                    localSession.setState(ConnectionState.CONNECTED);
                                    localSession.setAnswered(true);
                                    Logger.info(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED broadcastInviteEvent sessionId = " + sessionId);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CONNECTED, localSession.getMediaSession(), "Register"));
                                    // Media starts after the CONNECTED broadcast; video calls then
                                    // go to ANSWERING and audio calls to IN_CALL.
                                    localSession.startMedia();
                                    if (localSession.isVideoCall()) {
                                        localSession.setState(CallSession.CallState.ANSWERING);
                                    } else {
                                        localSession.setState(CallSession.CallState.IN_CALL);
                                    }
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_FAILED:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent FAILED sessionId=" + sessionId);
                                // Both the connection state and the call state are set to
                                // TERMINATED before the recent entry is saved and the UI is told.
                                final AvSession failedLocalSession = AvSession.getSession(sessionId);
                                if (failedLocalSession != null && failedLocalSession.getStatus() != ConnectionState.TERMINATED) {
                                    failedLocalSession.setState(ConnectionState.TERMINATED);
                                    failedLocalSession.setState(CallSession.CallState.TERMINATED);
                                    owner.broadcastRecentUpdate(failedLocalSession.getRecentCall());
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.FAILED, failedLocalSession.getMediaSession(), "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_BUSY_HERE:
                            case RTMP_CALL_EVENT_TYPE_DECLINE:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent BUSY sessionId = " + sessionId);
                                final AvSession busyLocalSession = AvSession.getSession(sessionId);
                                if (busyLocalSession != null && busyLocalSession.getStatus() != ConnectionState.TERMINATED) {
                                    // In this branch the type is BUSY_HERE or DECLINE. Both
                                    // yield "User Busy".
                                    String status = eventType.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_BUSY_HERE) || eventType.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_DECLINE) ? "User Busy" : "Call Ending...";
                                    busyLocalSession.setState(ConnectionState.TERMINATED);
                                    busyLocalSession.setState(CallSession.CallState.TERMINATED);
                                    RecentItem busyRecentItem = busyLocalSession.getRecentCall();
                                    // Audio-only calls are relabelled: a short number becomes
                                    // INCOMING or OUTGOING by direction, and any other number
                                    // becomes ZANGI_OUT. The stored duration is then overwritten
                                    // with the wrapper's last-call traffic figure.
                                    if (busyLocalSession.isAudioOnly()) busyRecentItem.setType(PhoneUtils.isShortNumber(busyLocalSession.getLocalNumber()) ? busyLocalSession.isIncoming() ? RecentType.INCOMING : RecentType.OUTGOING : RecentType.ZANGI_OUT);
                                    busyRecentItem.setDuration(ZangiWrapper.getLastCallTrafficBytes());
                                    owner.broadcastRecentUpdate(busyRecentItem);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.BUSY, busyLocalSession.getMediaSession(), status));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_CLOSED:
                            case RTMP_CALL_EVENT_TYPE_CANCELED:
                            case RTMP_CALL_EVENT_TYPE_NOSUCHCALL:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                                final AvSession localCall = AvSession.getSession(sessionId);
                                if (localCall != null && localCall.getStatus() != ConnectionState.TERMINATED) {
                                    Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                                    // The session's monitor is held so that the state change,
                                    // recent save and broadcast happen as one step against other
                                    // code that locks this session.
                                    synchronized (localCall) {
                                        Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                        localCall.setState(ConnectionState.TERMINATED);
                                        localCall.setState(CallSession.CallState.TERMINATED);
                                        RecentItem recentItem = localCall.getRecentCall();
                                        if (localCall.isAudioOnly()) recentItem.setType(PhoneUtils.isShortNumber(localCall.getLocalNumber()) ? localCall.isIncoming() ? RecentType.INCOMING : RecentType.OUTGOING : RecentType.ZANGI_OUT);
                                        recentItem.setDuration(ZangiWrapper.getLastCallTrafficBytes());
                                        owner.broadcastRecentUpdate(recentItem);
                                        Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                        // Records whether the close came from the local side,
                                        // using the event's isLocal flag.
                                        localCall.setAnswerPending(wrapper.isLocal());
                                        Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                        owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.TERMINATED, localCall.getMediaSession(), "Call Ending..."));
                                    }
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_INCOMPLETEADDRESS:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                                // Handled like CLOSED, apart from the INCOMPLETEADDRESS event type
                                // sent to the UI.
                                final AvSession incompleteAddressLocalCall = AvSession.getSession(sessionId);
                                if (incompleteAddressLocalCall != null && incompleteAddressLocalCall.getStatus() != ConnectionState.TERMINATED) {
                                    Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                                    synchronized (incompleteAddressLocalCall) {
                                        Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                        incompleteAddressLocalCall.setState(ConnectionState.TERMINATED);
                                        incompleteAddressLocalCall.setState(CallSession.CallState.TERMINATED);
                                        RecentItem recentItem = incompleteAddressLocalCall.getRecentCall();
                                        if (incompleteAddressLocalCall.isAudioOnly())
                                            recentItem.setType(PhoneUtils.isShortNumber(incompleteAddressLocalCall.getLocalNumber()) ? incompleteAddressLocalCall.isIncoming() ? RecentType.INCOMING : RecentType.OUTGOING : RecentType.ZANGI_OUT);
                                        recentItem.setDuration(ZangiWrapper.getLastCallTrafficBytes());
                                        owner.broadcastRecentUpdate(recentItem);
                                        Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                        incompleteAddressLocalCall.setAnswerPending(wrapper.isLocal());
                                        Logger.info(TAG, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                        owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.INCOMPLETEADDRESS, incompleteAddressLocalCall.getMediaSession(), "Call Ending..."));
                                    }
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_REQUESTTIMEOUT:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT sessionId=" + sessionId);
                                final AvSession timeoutlocalSession = AvSession.getSession(sessionId);
                                // Only the call state becomes TERMINATED here; the connection
                                // state of the session is left as it was.
                                if (timeoutlocalSession != null && timeoutlocalSession.getStatus() != ConnectionState.TERMINATED) {
                                    timeoutlocalSession.setState(CallSession.CallState.TERMINATED);
                                    owner.broadcastRecentUpdate(timeoutlocalSession.getRecentCall());
                                    Logger.info(TAG, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT broadcastInviteEvent sessionId=" + sessionId);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.REQUEST_TIME_OUT, timeoutlocalSession.getMediaSession(), "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_OUTGOINGCALL:
                                // The session is not found by id but by the first active session
                                // that is neither muted nor video-enabled. The broadcast carries
                                // the event's id together with that session's media.
                                final AvSession incomingCallsession = AvSession.findSessionWhere(new Predicate<AvSession>() {
                                    @Override
                                    public boolean test(AvSession avSession) {
                                        return avSession != null && avSession.isActive() && !avSession.isMuted() && !avSession.isVideoEnabled();
                                    }
                                });
                                if (incomingCallsession != null) {
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.OUTGOING, incomingCallsession.getMediaSession(), "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_NOT_FOUND:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent NOT_FOUND sessionId=" + sessionId);
                                final AvSession notFoundLocalCall = AvSession.getSession(sessionId);
                                if (notFoundLocalCall != null && notFoundLocalCall.getStatus() != ConnectionState.TERMINATED) {
                                    notFoundLocalCall.setState(CallSession.CallState.TERMINATED);
                                    // Unlike the closed cases, the recent type is not relabelled;
                                    // only the duration is replaced with the traffic figure.
                                    RecentItem recentItem = notFoundLocalCall.getRecentCall();
                                    recentItem.setDuration(ZangiWrapper.getLastCallTrafficBytes());
                                    owner.broadcastRecentUpdate(recentItem);
                                    Logger.info(TAG, "PING-PONG OnRtmpEvent NOT_FOUND broadcastInviteEvent sessionId=" + sessionId);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NOT_FOUND, notFoundLocalCall.getMediaSession(), "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_TEMPORARILY_UNAVAILABLE:
                            case RTMP_CALL_EVENT_TYPE_NOT_ACCEPTABLE_HERE:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent UNAVAILABLE sessionId=" + sessionId);
                                final AvSession unavailableLocalCall = AvSession.getSession(sessionId);
                                if (unavailableLocalCall != null && unavailableLocalCall.getStatus() != ConnectionState.TERMINATED) {
                                    unavailableLocalCall.setState(CallSession.CallState.TERMINATED);
                                    RecentItem recentItem = unavailableLocalCall.getRecentCall();
                                    recentItem.setDuration(ZangiWrapper.getLastCallTrafficBytes());
                                    owner.broadcastRecentUpdate(recentItem);
                                    Logger.info(TAG, "PING-PONG OnRtmpEvent UNAVAILABLE broadcastInviteEvent sessionId=" + sessionId);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.UNAVAILABLE, unavailableLocalCall.getMediaSession(), "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_MISSEDCALL:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=" + sessionId);
                                // With neither number nor name the event is ignored. If one is
                                // missing, the other fills it. If both are present they are
                                // swapped, and because createIncomingSession below takes them in
                                // reverse order, the original caller number and name end up in
                                // their usual places (number A and name B are passed as A, B).
                                if (callNumber == null && displayName == null) {
                                } else {
                                    if (callNumber == null) callNumber = displayName;
                                    else if (displayName == null) displayName = callNumber;
                                    else {
                                        String tmp = callNumber;
                                        callNumber = displayName;
                                        displayName = tmp;
                                    }
                                    AvSession oldMissedSession = AvSession.getSession(sessionId);
                                    // A missed-call record is made only when no session with this
                                    // id exists yet.
                                    if (oldMissedSession == null) {
                                        RecentItem recentItem = new RecentItem();
                                        AvSession missedSession = AvSession.createIncomingSession(new NativeCall(sessionId), RtmpMediaType
                                                .rtmp_media_audiovideo, displayName, callNumber);
                                        String extra = missedSession.getExtraInfo();
                                        // The recent entry is written only when the session's
                                        // extra info is non-null.
                                        if (extra != null) {
                                            if (extra.startsWith("87") || extra.startsWith("+87")) {
                                                ZangiContact local = AppServices.getInstance().getContactService().findContactByNumber(missedSession.getExtraInfo());
                                                if (local != null || AppServices.getInstance().getStorageService().getConversationById(missedSession.getExtraInfo())
                                                        != null || AppServices.getInstance().getStorageService().getMessages(missedSession.getExtraInfo(), 1, 0).size() > 0) {
                                                    extra = missedSession.getExtraInfo();
                                                }
                                            }
                                            recentItem.setNumber(missedSession.getExtraInfo());
                                            recentItem.setNote(extra);
                                            recentItem.setExtra(sessionId);
                                            // Uses the event's call time when it is positive,
                                            // otherwise the session's own duration value.
                                            recentItem.setStartTime(callTime > 0 ? callTime : missedSession.getCallDuration());
                                            recentItem.setType(RecentType.MISSED);
                                            owner.broadcastRecentUpdate(recentItem);
                                            missedSession.setState(CallSession.CallState.TERMINATED);
                                            // The temporary session is removed and anything
                                            // waiting on its monitor is woken.
                                            AvSession.removeSession(missedSession);
                                            synchronized (missedSession) {
                                                missedSession.notifyAll();
                                            }
                                        }
                                    } else
                                        Logger.info(TAG, "PING-PONG OnRtmpEvent MISSEDCALL: ERROR active session already exist with sessionId="
                                                + sessionId);
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_NOTENOUGHCREDIT:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent NOCREDIT sessionId = " + sessionId);
                                final AvSession localCallNoCredit = AvSession.getSession(sessionId);
                                if (localCallNoCredit != null && localCallNoCredit.getStatus() != ConnectionState.TERMINATED) {
                                    localCallNoCredit.setState(ConnectionState.TERMINATED);
                                    localCallNoCredit.setState(CallSession.CallState.TERMINATED);
                                    owner.broadcastRecentUpdate(localCallNoCredit.getRecentCall());
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NOCREDIT,
                                            localCallNoCredit.getMediaSession(),
                                            "Call Ending..."));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_STATUS:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent INFO sessionId=" + sessionId);
                                // The event's message type is stored as the session's call info
                                // before the UI is told to read it.
                                final AvSession localCallInfo = AvSession.getSession(sessionId);
                                if (localCallInfo != null && localCallInfo.getStatus() != ConnectionState.TERMINATED) {
                                    Logger.info(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session" + localCallInfo);
                                    Logger.info(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session Id" + localCallInfo.getSessionId());
                                    localCallInfo.setCallInfo(wrapper.getMessageType());
                                    Logger.info(TAG, "RTMP_CALL_EVENT_TYPE_STATUS INFO" + wrapper.getMessageType());
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.INFO,
                                            localCallInfo.getMediaSession(),
                                            "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_RINGING:
                            case RTMP_CALL_EVENT_TYPE_RINGING_WM:
                                Logger.info(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = " + sessionId);
                                final AvSession ringingSession = AvSession.getSession(sessionId);
                                if (ringingSession != null && ringingSession.getStatus() != ConnectionState.TERMINATED) {
                                    Logger.info(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = " + sessionId);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(ringingSession.getSessionId(), InviteEventType.RINGING,
                                            ringingSession.getMediaSession(),
                                            "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_REMOTE_HOLD:
                                Logger.info(TAG, "PING-PONG REMOTE_HOLD sessionId = " + sessionId);
                                final AvSession remoteHoldSession = AvSession.getSession(sessionId);
                                // Remote hold, and unhold below, are applied only while video is
                                // off.
                                if (remoteHoldSession != null && remoteHoldSession.getStatus() != ConnectionState.TERMINATED) {
                                    // Remote hold, and unhold below, are applied only while video is off.
                                    if (!remoteHoldSession.isVideoEnabled()) {
                                        Logger.info(TAG, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = " + sessionId);
                                        remoteHoldSession.remoteHold();
                                        owner.broadcastInviteEvent(new ZangiInviteEventArgs(remoteHoldSession.getSessionId(), InviteEventType.REMOTE_HOLD,
                                                remoteHoldSession.getMediaSession(),
                                                "Register"));
                                    }
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_REMOTE_UNHOLD:
                                Logger.info(TAG, "PING-PONG REMOTE_RESUME sessionId = " + sessionId);
                                final AvSession remoteResumeSession = AvSession.getSession(sessionId);
                                if (remoteResumeSession != null && remoteResumeSession.getStatus() != ConnectionState.TERMINATED) {
                                    if (!remoteResumeSession.isVideoEnabled()) {
                                        Logger.info(TAG, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = " + sessionId);
                                        remoteResumeSession.remoteUnhold();
                                        owner.broadcastInviteEvent(new ZangiInviteEventArgs(remoteResumeSession.getSessionId(), InviteEventType.REMOTE_RESUME,
                                                remoteResumeSession.getMediaSession(),
                                                "Register"));
                                    }
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK:
                                Logger.info(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = " + sessionId);
                                final AvSession localHoldSession = AvSession.getSession(sessionId);
                                if (localHoldSession != null && localHoldSession.getStatus() != ConnectionState.TERMINATED) {
                                    Logger.info(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = " + sessionId);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(localHoldSession.getSessionId(), InviteEventType.LOCAL_HOLD_OK,
                                            localHoldSession.getMediaSession(),
                                            "Register"));
                                }
                                break;
                            case RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK:
                                Logger.info(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = " + sessionId);
                                final AvSession localResumeSession = AvSession.getSession(sessionId);
                                if (localResumeSession != null && localResumeSession.getStatus() != ConnectionState.TERMINATED) {
                                    Logger.info(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = " + sessionId);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(localResumeSession.getSessionId(), InviteEventType.LOCAL_RESUME_OK,
                                            localResumeSession.getMediaSession(),
                                            "Register"));
                                }
                                break;
                            case RTMP_EVENT_RESULT_CALL:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=" + sessionId);
                                final AvSession initSipCallResultSession = AvSession.getSession(sessionId);
                                if (initSipCallResultSession != null && initSipCallResultSession.getStatus() != ConnectionState.TERMINATED) {
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.RESULT_CALL,
                                            initSipCallResultSession.getMediaSession(),
                                            "Register"));
                                }
                                break;
                            case RTMP_STATUS_EVENT_AUDIO:
                                final AvSession statusEventSession = AvSession.getSession(sessionId);
                                if (statusEventSession != null && statusEventSession.getStatus() != ConnectionState.TERMINATED) {
                                    Logger.info(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=" + sessionId);
                                    // Marks the session as pending before the UI is told that
                                    // audio has arrived.
                                    statusEventSession.setPendingFlag(true);
                                    owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.AUDIO, statusEventSession.getMediaSession(), "Register"));
                                }
                                break;
                            case RTMP_STATUS_EVENT_INITMEDIA:
                                Logger.info(TAG, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = " + sessionId);
                                final AvSession initMediaSession = AvSession.getSession(sessionId);
                                if (initMediaSession != null && initMediaSession.getStatus() != ConnectionState.TERMINATED) {
                                    initMediaSession.startMedia();
                                }
                                break;
                            case RTMP_STATUS_EVENT_NOAUDIO:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_NOAUDIO sessionId=" + sessionId);
                                // No-audio ends only audio calls that are not muted; muted or
                                // video-enabled sessions ignore it.
                                final AvSession localAudioSession = AvSession.getSession(sessionId);
                                if (localAudioSession != null && localAudioSession.getStatus() != ConnectionState.TERMINATED) {
                                    if (!localAudioSession.isVideoEnabled()) {
                                        if (!localAudioSession.isMuted()) {
                                            localAudioSession.setState(ConnectionState.TERMINATED);
                                            localAudioSession.setState(CallSession.CallState.TERMINATED);
                                            RecentItem recentItem = localAudioSession.getRecentCall();
                                            recentItem.setDuration(ZangiWrapper.getLastCallTrafficBytes());
                                            owner.broadcastRecentUpdate(recentItem);
                                            owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NO_AUDIO, localAudioSession.getMediaSession(), "Register"));
                                        }
                                    }
                                }
                                break;
                            case RTMP_STATUS_CLOSE_ANSWERING:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_ANSWERING sessionId=" + sessionId);
                                final AvSession statusCloseAnsweringSession = AvSession.getSession(sessionId);
                                if (statusCloseAnsweringSession != null && statusCloseAnsweringSession.getStatus() != ConnectionState.TERMINATED) {
                                    synchronized (statusCloseAnsweringSession) {
                                        statusCloseAnsweringSession.setState(ConnectionState.TERMINATED);
                                        statusCloseAnsweringSession.setState(CallSession.CallState.TERMINATED);
                                        owner.broadcastRecentUpdate(statusCloseAnsweringSession.getRecentCall());
                                        owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CLOSE_ANSWERING,
                                                statusCloseAnsweringSession.getMediaSession(),
                                                "Register"));
                                    }
                                }
                                break;
                            case RTMP_STATUS_CLOSE_CALL_RESULT:
                                Logger.info(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_CALL_RESULT sessionId=" + sessionId);
                                final AvSession statusCloseCallResultSession = AvSession.getSession(sessionId);
                                // Besides closing the session, this case starts a one-shot check
                                // that the signalling link survived the call.
                                if (statusCloseCallResultSession != null && statusCloseCallResultSession.getStatus() != ConnectionState.TERMINATED) {
                                    synchronized (statusCloseCallResultSession) {
                                        statusCloseCallResultSession.setState(ConnectionState.TERMINATED);
                                        statusCloseCallResultSession.setState(CallSession.CallState.TERMINATED);
                                        owner.broadcastRecentUpdate(statusCloseCallResultSession.getRecentCall());
                                        owner.startCallFailedCheck();
                                        owner.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CLOSE_CALL_RESULT,
                                                statusCloseCallResultSession.getMediaSession(),
                                                "Register"));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Events arriving before start() or during stop() are reported with -1 and
                        // change nothing.
                        Logger.info(TAG, String.format("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! SIGNALLING IS STOPPED BUT RECEIVING EVENTS type=%s", eventType));
                        result = -1;
                    }
                }
                return result;
            }
        }
    }

    /**
     * The check-and-set under the lock lets only one concurrent caller proceed; a call while
     * already started or starting returns true at once.
     */
    @Override
    public boolean start() {
        Logger.info(TAG, "start()");
        synchronized (AvSession.LOCK) {
            if (started || starting) {
                return true;
            }
            starting = true;
        }
        Logger.info(TAG, "starting...");
        // Tells the UI a login is under way before any thread runs.
        broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
        lastCheckTimeMillis = new Date().getTime();
        Logger.info(TAG, "CHECK_PHASE start() lastCheckTimeMillis = " + lastCheckTimeMillis);
        // The handler targets the main looper, so creating it does not depend on the calling
        // thread.
        if (handler == null) {
            createHandler();
        }
        if (handler == null) {
            Looper.prepare();
            createHandler();
            Looper.loop();
        }
        // The event thread is created first because both probe threads keep a reference to it for
        // waking.
        eventTimeOutThread = new EventTimeOutThread(handler);
        eventTimeOutThread.start();
        wakeFromPushThread = new WakeFromPushThread(eventTimeOutThread);
        wakeFromPushThread.start();
        alarmThread = new AlarmThread(eventTimeOutThread);
        alarmThread.start();
        // These flags are set outside the lock, so events arriving before this line are dropped by
        // onEvent.
        starting = false;
        started = true;
        return true;
    }

    /**
     * Resets the back-off so the first retry after a mode change comes 3000 ms later, then passes
     * the mode to both threads. The alarm thread forwards it to the event thread too, and the
     * second call does nothing because the value no longer differs.
     */
    @Override
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        Logger.info(TAG, "setBackgroundMode");
        resetReconnectInterval();
        if (eventTimeOutThread != null) {
            eventTimeOutThread.setBackgroundMode(backgroundMode);
        }
        if (alarmThread != null) {
            alarmThread.setBackgroundMode(backgroundMode);
        }
    }

    /**
     * Pushes the stored mode to the wrapper; called after each successful registration.
     */
    public void applyBackgroundMode() {
        setAppState(backgroundMode);
    }

    /**
     * Runs on the app's executor and takes effect only while the wrapper reports a connection, so
     * a call made while disconnected is dropped.
     */
    @Override
    public void setAppState(final boolean appState) {
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (ZangiWrapper.isConnected() > 0) {
                    Logger.info(TAG, "!!!!!SET APP STATE " + appState);
                    ZangiWrapper.setAppState(appState);
                }
            }
        });
    }

    /**
     * Forwards to the event thread, which reports the new network type and forces a reconnect.
     */
    @Override
    public void onNetworkChange() {
        if (eventTimeOutThread != null) {
            eventTimeOutThread.onNetworkChange();
        }
        Logger.info(TAG, "networkChange()");
    }

    /**
     * A push wake makes the next attempt use the primary port, asks the push thread to probe the
     * link, and marks the event thread so its next pass connects at once.
     */
    @Override
    public void wakeFromPush() {
        Logger.info(TAG, "wakeFromPush()");
        usePrimaryPort = true;
        if (wakeFromPushThread != null) {
            wakeFromPushThread.wakeFromPush();
        }
        if (alarmThread != null) {
            eventTimeOutThread.wakeFromPush = true;
            alarmThread.resumeThread();
        }
    }

    /**
     * Message 1 means a login is in progress; any other what, in practice 0 from the connect loop,
     * means the connection was lost.
     */
    private void createHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
                } else {
                    broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.CONNECTION_NOK, (short) 1, "Connection lost"));
                }
            }
        };
    }

    /**
     * The check-and-set under the lock makes stop a no-op when not started or already stopping.
     * The probe threads stop first, then the event thread is joined so that its final unregister
     * has finished before the flags clear.
     */
    @Override
    public boolean stop() {
        Logger.info(TAG, "stop()");
        synchronized (AvSession.LOCK) {
            if (!started || stopping) {
                return true;
            }
            stopping = true;
        }
        Logger.debug(TAG, "stopping...");
        if (eventTimeOutThread != null) {
            wakeFromPushThread.stopThread();
            wakeFromPushThread = null;
            eventTimeOutThread.stopThread();
            alarmThread.stopThread();
            alarmThread = null;
            try {
                eventTimeOutThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            eventTimeOutThread = null;
        } else {
            // With no event thread, the unregister is sent directly.
            stopRtmp(true);
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // Cleared so that the next start() builds a new handler.
        handler = null;
        synchronized (AvSession.LOCK) {
            started = false;
            stopping = false;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        // True only when the signal service reports a live connection.
        return signalService != null && signalService.isConnected();
    }

    public ConnectionState getConnectionState() {
        return signalService != null ? signalService.getStatus() : ConnectionState.NONE;
    }

    /**
     * Sends a full connect with stored credentials, device id and screen size. It returns false
     * without network or when the signal service refuses the request; true only means the request
     * went out, not that registration succeeded.
     */
    public boolean startRtmp(boolean bgMode, int port) {
        if (!ZangiApplication.isNetworkConnected()) {
            return false;
        } else {
            Logger.debug(TAG, "prepare()");
            Logger.info(TAG, "startRtmp bgMode=" + bgMode);
            String sipHost = getPreferences().getString("SIP_HOST.com.beint.zangi.core.c.b", "");
            String username = getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
            // A missing password is passed as PrefKeys.NULL_KEY, not as an empty
            // string.
            String password = getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PrefKeys.NULL_KEY);
            String localIp = "";
            String udid = getPreferences().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
            // The device id is generated once and saved, so later connects reuse it.
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                getPreferences().putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true);
            }
            // Screen size defaults to 480 by 640 when none is stored.
            int realWidht = getPreferences().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 480);
            int realHeight = getPreferences().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 640);
            String rtmpHost = getPreferences().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null);

            Logger.info(TAG, "!!!!!rtmpHost before " + rtmpHost);

            // When no host is stored, a default is saved first and then read back.
            if (rtmpHost == null) {
                getPreferences().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "wc.voip.example", true);
                rtmpHost = getPreferences().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "wc.voip.example");
            }

            Logger.info(TAG, "!!!!!rtmpHost=" + rtmpHost);

            // A value in the storage service wins; otherwise the configuration value is used, and
            // then the built-in default.
            boolean joinPush = AppServices.getInstance().getStorageService().getBooleanSetting(AppConstants.JOIN_PUSH, AppServices.getInstance().getConfigurationService().getBoolean(AppConstants.JOIN_PUSH, AppConstants.JOIN_NOTIFICATION_SUPPORTED));

            // The storage setting wins over the preference, which defaults to true.
            boolean onlineStatus = AppServices.getInstance().getStorageService().getBooleanSetting("SHOW_ONLINE_STATUS", getPreferences().getBoolean("SHOW_ONLINE_STATUS", true));


            if (!signalService.connect(rtmpHost, port, udid, sipHost, username, password, localIp, realWidht, realHeight, onlineStatus, joinPush, bgMode)) {
                Logger.error(TAG, "!!!!!Failed to send Prepare request");
                return false;
            }
        }
        return true;
    }

    public boolean stopRtmp(boolean bgMode) {
        // Unregisters through the signal service and returns its result; bgMode is passed through
        // unchanged.
        return signalService.unregister(bgMode);
    }

    private void broadcastRegistrationEvent(ZangiRegistrationEventArgs event) {
        Intent intent = new Intent("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED");
        intent.putExtra(ZangiRegistrationEventArgs.EXTRA_ARGS, event);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    private void broadcastInviteEvent(ZangiInviteEventArgs event) {
        Intent evtArgs = new Intent("com.zalrebex.wispapp.ACTION_INVITE_EVENT");
        // Each invite Intent carries a sipCode extra of 0.
        evtArgs.putExtra(ZangiInviteEventArgs.EXTRA_ARGS, event);
        evtArgs.putExtra("sipCode", 0);
        ZangiApplication.getContext().sendBroadcast(evtArgs);
    }

    private void broadcastToastEvent(ZangiToastEventArgs event) {
        Intent intent = new Intent(ZangiToastEventArgs.ACTION_TOAST);
        // The toast args travel under the registration args' extra key, so receivers must read it
        // with that key.
        intent.putExtra(ZangiRegistrationEventArgs.EXTRA_ARGS, event);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Each call starts a new probe thread, so overlapping call closings can run several probes at
     * once.
     */
    private void startCallFailedCheck() {
        CallFailedCheckThread checkThread = new CallFailedCheckThread(eventTimeOutThread);
        checkThread.start();
    }

    private void broadcastRecentUpdate(RecentItem recentItem) {
        // A null item is ignored, and the list and badge broadcasts go out only when the save
        // reports a change.
        if (recentItem != null) {
            if (AppServices.getInstance().getRecentService().saveRecentCall(recentItem, true)) {
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.UPDATE_RECENT_LIST_UI_KEY"));
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.ScreenRecent.badge"));
            }
        }
    }

    @Override
    public boolean isOnline() {
        return getNetworkService().isOnline();
    }

    @Override
    public void onBackgroundModeChange(boolean isBackground) {
        // Returning to the foreground while disconnected restarts the 7000 ms check phase; other
        // changes have no effect.
        if (!isConnected()) {
            if (!isBackground) {
                lastCheckTimeMillis = new Date().getTime();
                Logger.info(TAG, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = " + lastCheckTimeMillis);
            }
        }
    }

    @Override
    public boolean isCheckPhaseActive() {
        // True for 7000 ms after lastCheckTimeMillis was last set.
        return new Date().getTime() - lastCheckTimeMillis < 7000;
    }

    @Override
    public long getRemainingCheckTime() {
        // Milliseconds left in the check phase. For example, 2000 ms after the phase began it
        // returns 5000. Once the phase is over, or if the clock moved back so that the result
        // exceeds 7000, it returns 1.
        long actualDuration = 7000 + lastCheckTimeMillis - new Date().getTime();
        Logger.info(TAG, "CHECK_PHASE actualDuration = " + actualDuration);
        if (actualDuration <= 0 || actualDuration > 7000) {
            actualDuration = 1;
        }
        return actualDuration;
    }

    @Override
    public long getAlarmDelay() {
        // The check time left plus 5000 ms, for example 10000 at the start of a phase and 5001
        // once the phase is over.
        return getRemainingCheckTime() + 5000;
    }

    @Override
    public void sendPingFromAlarm() {
        Logger.info(TAG, "ALARM RECEIVER tryToSendPing()");
        // An alarm tick resumes the alarm thread, which then checks the link once.
        if (alarmThread != null) {
            alarmThread.resumeThread();
        }
    }

    /**
     * Owns the connect-and-retry loop. Other threads change its flags and wake it with notify so
     * that it reconnects early; the calls that change its shared flags are synchronized on the
     * thread object.
     */
    class EventTimeOutThread extends Thread {
        /**
         * Packet-silence limit in ms from four cases: socket kept in background gives 600000 in
         * the background and 60000 in the foreground; otherwise 120000 in the background and
         * 180000 in the foreground.
         */
        private long timeoutMillis = THREAD_TIMEOUT;
        private boolean running = false;
        private int retryCount = 0;
        private boolean background = true;
        /**
         * Starts true so that the first pass of run connects at once.
         */
        private boolean wakeFromPush = true;
        private final Handler handler;

        public EventTimeOutThread(Handler handler) {
            super("EventTimeOutThread");
            this.handler = handler;
        }

        /**
         * Returns the first session reporting isActive, or null.
         */
        private AvSession getActiveSession() {
            return AvSession.findSessionWhere(new Predicate<AvSession>() {
                @Override
                public boolean test(AvSession avSession) {
                    return avSession != null && avSession.isActive();
                }
            });
        }

        @Override
        public void run() {
            Logger.debug(TAG, "==========================Starting CCThread =========================");
            try {
                background = ZangiApplication.isAppInBackground();
                // The mode is sampled once at thread start; later changes arrive through
                // setBackgroundMode.
                timeoutMillis = socketEnabledInBackground ? background ? BG_THREAD_TIMEOUT : THREAD_TIMEOUT : background ? 120000 : 180000;
                while (running) {
                    // Time since the wrapper last saw a packet; it decides whether a connected
                    // link has gone quiet.
                    final long timeSincePacket = System.currentTimeMillis() - ZangiWrapper.getLastPacketTime();
                    Logger.info(TAG, "CCThread delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    // After a push wake the loop keeps calling startRtmpLoop, with no end-of-loop
                    // wait, until the state is CONNECTED; then the wake flag and retry count
                    // clear.
                    if (wakeFromPush) {
                        Logger.info(TAG, "CCThread if (wakeFromPush) delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                        startRtmpLoop();
                        if (getConnectionState() != ConnectionState.CONNECTED) {
                            Logger.info(TAG, "CCThread if (wakeFromPush) } else { delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            continue;
                        } else {
                            Logger.info(TAG, "CCThread if (wakeFromPush) ConnectionState.CONNECTED) delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            retryCount = 0;
                            wakeFromPush = false;
                        }
                    } else {
                        // Socket not allowed in background with no calls: after 90000 ms, if still
                        // in the background and not woken by push, the connection is dropped and
                        // the thread waits until notified.
                        if (!socketEnabledInBackground && (ZangiApplication.isAppInBackground() && AvSession.getSessionCount() == 0)) {
                            synchronized (this) {
                                wait(ALARM_WAIT_TIME);
                            }
                            Logger.info(TAG, "CCThread if (wakeFromPush) if(!socketEnabledInBackgroundMode){ delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            if (background && !wakeFromPush) {
                                stopRtmp(false);
                                synchronized (this) {
                                    wait();
                                }
                            }
                            continue;
                        } else {
                            // A link that is not CONNECTED is retried at once, skipping the
                            // end-of-loop wait.
                            if (getConnectionState() != ConnectionState.CONNECTED) {
                                Logger.info(TAG, "CCThread !ConnectionState.CONNECTED");
                                startRtmpLoop();
                                if (getConnectionState() == ConnectionState.CONNECTED) {
                                    Logger.info(TAG, "CCThread if ConnectionState.CONNECTED  delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                                    wakeFromPush = false;
                                    retryCount = 0;
                                }
                                continue;
                            } else {
                                // While the wrapper reports a connection, a reconnect happens only
                                // after silence of timeoutMillis plus 30000 ms, for example 90000
                                // ms in the foreground. If the wrapper reports no connection, the
                                // reconnect is immediate.
                                if (ZangiWrapper.isConnected() != 0) {
                                    if (timeSincePacket >= timeoutMillis + WAIT_TIME) {
                                        Logger.info(TAG, "delta >= THREAD_TIMEOUT :::: delta=" + timeSincePacket + " background = " + background);
                                        startRtmpLoop();
                                        if (getConnectionState() == ConnectionState.CONNECTED) {
                                            Logger.info(TAG, "CCThread if ConnectionState.CONNECTED  delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                                            wakeFromPush = false;
                                            retryCount = 0;
                                        }
                                    }
                                } else {
                                    Logger.info(TAG, "AppWrapper.isConnected() == 0");
                                    startRtmpLoop();
                                    if (getConnectionState() == ConnectionState.CONNECTED) {
                                        Logger.info(TAG, "CCThread if ConnectionState.CONNECTED  delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                                        wakeFromPush = false;
                                        retryCount = 0;
                                    }
                                }
                            }
                        }
                    }
                    // running is re-checked under the same monitor that stopThread uses, so a stop
                    // notify cannot slip in between the check and the wait.
                    synchronized (this) {
                        if (!running) break;
                        timeoutMillis = socketEnabledInBackground ? background ? BG_THREAD_TIMEOUT : THREAD_TIMEOUT : background ? 120000 : 180000;
                        // Without a background socket the thread sleeps for timeoutMillis.
                        // Otherwise it sleeps until a network change, push wake, alarm, mode
                        // change or TCP disconnect notifies it.
                        if (!socketEnabledInBackground)
                            wait(timeoutMillis);
                        else {
                            final long waitTime = timeoutMillis - timeSincePacket + WAIT_TIME;
                            Logger.info(TAG, "CCThread waitTime = " + waitTime + " delta Time=" + timeSincePacket + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
            // Runs when the loop ends or is interrupted, so stop() always sees an unregister after
            // joining this thread.
            stopRtmp(true);
            Logger.debug(TAG, "==========================Stop CCThread =========================");
        }

        /**
         * One reconnect episode. It returns after a successful connect followed by a 30000 ms
         * hold, after an offline wait in the background without a push wake, or once running is
         * false. retryCount counts each episode.
         */
        private void startRtmpLoop() throws InterruptedException {
            ++retryCount;
            // A drop after a foreground connection restarts the check phase, and clearing
            // lastConnectionState keeps this to once per drop.
            if (lastConnectionState == ConnectionState.CONNECTED && !backgroundMode) {
                lastConnectionState = ConnectionState.NONE;
                lastCheckTimeMillis = new Date().getTime();
                Logger.info(TAG, "startRtmp1() lastCheckTimeMillis = " + lastCheckTimeMillis);
            }
            Logger.info(TAG, "startRtmp1 network online = " + getNetworkService().isOnline());
            // Message 1 makes the handler broadcast that a login is in progress.
            handler.sendEmptyMessage(1);
            while (running) {
                Logger.info(TAG, "CCThread startRtmp1() while (started) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                // Cleared before each attempt so that a CONNECTED left over from before cannot be
                // read as this attempt's success.
                signalService.setState(ConnectionState.NONE);
                // Offline: the link is dropped and the UI is told. In the background the thread
                // waits until notified, in the foreground it waits one back-off step. It then
                // retries if push-woken or in the foreground, or otherwise leaves the episode.
                if (!getNetworkService().isOnline()) {
                    Logger.info(TAG, "CCThread startRtmp1() while (started) {   if (!mNetworkService.isOnline()) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    signalService.disconnect();
                    synchronized (this) {
                        handler.sendEmptyMessage(0);
                        if (background) {
                            wait();
                        } else {
                            wait(reconnectIntervalMillis);
                        }
                        if (wakeFromPush || !background) {
                            continue;
                        } else {
                            break;
                        }
                    }
                } else {
                    synchronized (this) {
                        wait(100);
                    }
                    final long startTime = System.currentTimeMillis();
                    // The port is chosen just before each attempt, so it follows the current ABC
                    // and primary-port flags.
                    final int port = nextPort();
                    // If the signal layer still holds a connection, it is re-pointed at the new
                    // port with reconnect. Otherwise a full startRtmp with credentials is sent.
                    if (signalService.isConnected()) {
                        Logger.info(TAG, "Reconnecting with port " + port);
                        signalService.reconnect(port);
                    } else {
                        Logger.info(TAG, "Starting with port " + port);
                        startRtmp(background, port);
                    }
                    synchronized (this) {
                        // Gives the events 8000 ms to arrive; a notify, such as a TCP disconnect,
                        // can end the wait early.
                        wait(2 * CHECK_TIMEOUT);
                    }
                    boolean result = false;
                    Boolean isTCPConnect = false;
                    ConnectionState connectionState = signalService.getStatus();
                    // The ordinal range catches states past TCP connect but short of registration,
                    // which relies on the enum's order. Such an attempt gets an extra wait sized
                    // by getRetryDelay.
                    if (connectionState.ordinal() >= ConnectionState.TCPCONNECTED.ordinal()
                            && connectionState.ordinal() < ConnectionState.CONNECTED.ordinal()) {
                        isTCPConnect = true;
                        synchronized (this) {
                            wait(getRetryDelay(startTime));
                        }
                        connectionState = signalService.getStatus();
                    }
                    if (connectionState == ConnectionState.CONNECTED) {
                        result = true;
                    } else if (isTCPConnect) {
                        Logger.info(TAG, "ABC TCP is connected");
                        // TCP worked but registration did not, so the stored zip code decides
                        // whether later attempts switch to port 80.
                        abcConnectionMode = checkAbcConnection();
                    }
                    Logger.info(TAG, "startRtmp1 result  " + result);
                    // A success makes the next episode start on the primary port; a failure lets
                    // nextPort rotate.
                    if (result) {
                        usePrimaryPort = true;
                    } else {
                        usePrimaryPort = false;
                    }
                    if (!result) {
                        synchronized (this) {
                            if (running) {
                                Logger.info(TAG, "CCThread wait(RTMP_RECONNECT_INTERVAL) isConnected=" + ZangiWrapper.isConnected());
                                // The interval grows only in the background and only after the
                                // wait, so the first background retry still uses the current
                                // value.
                                wait(reconnectIntervalMillis);
                                if (background && reconnectIntervalMillis < 720000) {
                                    reconnectIntervalMillis += reconnectIntervalMillis;
                                }
                            }
                            // Loops to the next attempt whether or not the wait was cut short by a
                            // notify.
                            continue;
                        }
                    }
                }
                // Reached only after a successful attempt; the 30000 ms hold stops run from
                // re-checking at once.
                Logger.info(TAG, "CCThread startRtmp1() while (started) {   if (result) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                synchronized (this) {
                    if (running) {
                        Logger.info(TAG, "CCThread wait(30000) isConnected=" + ZangiWrapper.isConnected());
                        wait(WAIT_TIME);
                    }
                }
                break;
            }
        }

        /**
         * Synchronized so the notify reaches a thread waiting in run or startRtmpLoop, which both
         * wait on this object.
         */
        public synchronized void stopThread() {
            Logger.info(TAG, "CCThread stopThread() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            running = false;
            notify();
        }

        /**
         * Wakes one waiter on this thread's monitor; used by the TCP-disconnected event.
         */
        void notifyThread() {
            synchronized (this) {
                notify();
            }
        }

        /**
         * Starting twice does nothing, because running guards the real start.
         */
        @Override
        public synchronized void start() {
            Logger.info(TAG, "CCThread start() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            if (!running) {
                running = true;
                super.start();
            }
        }

        /**
         * Reports the new network type to the wrapper and sets CONNECTING, so that run, once
         * woken, sees a link that is not CONNECTED and reconnects.
         */
        public synchronized void onNetworkChange() {
            Logger.info(TAG, "CCThread !!!!!networkChange() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            ZangiWrapper.onNetChange(NetworkReachability.getReachability().getNetworkType());
            signalService.setState(ConnectionState.CONNECTING);
            notifyAll();
        }

        /**
         * Resets the back-off, marks the push wake for run, and sets CONNECTING before waking all
         * waiters.
         */
        public synchronized void wakeFromPush() {
            resetReconnectInterval();
            Logger.info(TAG, "CCThread wakeFromPush() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            wakeFromPush = true;
            signalService.setState(ConnectionState.CONNECTING);
            notifyAll();
        }

        /**
         * Used by the alarm thread: sets CONNECTING so that run reconnects on waking.
         */
        public synchronized void notifyConnecting() {
            signalService.setState(ConnectionState.CONNECTING);
            notifyAll();
        }

        /**
         * Acts only on a real change. Moving from foreground to background also wakes anything
         * waiting on the active session and on this thread. Either way the flag is updated and the
         * alarm thread is asked for a check.
         */
        public synchronized void setBackgroundMode(boolean isBackground) {
            Logger.info(TAG, "CCThread setBackgroundMode background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            Logger.info(TAG, "!!!!!setBackgroundMode=" + isBackground);
            if (isBackground != background) {
                if (!background) {
                    Logger.info(TAG, "CCThread if (!backgroundState) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    AvSession activeSession = getActiveSession();
                    if (activeSession != null) {
                        synchronized (activeSession) {
                            Logger.info(TAG, "!!!!!Notify activeSession");
                            activeSession.notifyAll();
                        }
                    }
                    timeoutMillis = socketEnabledInBackground ? background ? BG_THREAD_TIMEOUT : THREAD_TIMEOUT : background ? 120000 : 180000;
                    notifyAll();
                }
                background = isBackground;
                sendPingFromAlarm();
            }
        }

    }

    /**
     * One-shot probe started when a call result closes. If the link is down or no ping is out, the
     * event thread is push-woken. Otherwise it waits 4000 ms for a new packet, and on success it
     * tells the UI to close the connecting toast.
     */
    class CallFailedCheckThread extends Thread {
        private EventTimeOutThread eventThread;

        public CallFailedCheckThread(EventTimeOutThread eventThread) {
            super("CallFailedConnectionCheckThread");
            this.eventThread = eventThread;
            Logger.info(TAG, "CFCCThread CallFailedConnectionCheckThread()  isConnected=" + ZangiWrapper.isConnected());
        }

        @Override
        public void run() {
            Logger.debug(TAG, "==========================Starting CFCCThread  =========================");
            try {
                Logger.info(TAG, "CFCCThread run() pauseThread() isConnected=" + ZangiWrapper.isConnected());
                tryToSendPing();
            } catch (InterruptedException ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
            Logger.debug(TAG, "==========================Stop CFCCThread =========================");
        }

        private void tryToSendPing() throws InterruptedException {
            Logger.info(TAG, "CFCCThread tryToSendPing sendPing()  isConnected=" + ZangiWrapper.isConnected());
            sendPing();
        }

        private void sendPing() throws InterruptedException {
            Logger.info(TAG, "CFCCThread sendPing()  isConnected=" + ZangiWrapper.isConnected());
            if (!isConnected() || !ZangiWrapper.isPingSent()) {
                Logger.info(TAG, "CFCCThread sendPing tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            } else {
                pingSent();
            }
        }

        private void pingSent() throws InterruptedException {
            Logger.info(TAG, "CFCCThread pingSent isConnected=" + ZangiWrapper.isConnected());
            if (!pingReceived()) {
                Logger.info(TAG, "CFCCThread pingSent tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            } else {
               broadcastToastEvent(new ZangiToastEventArgs(ToastEventType.CLOSE_CONNECTING_TOAST));
            }
        }

        private void tryToWakeFromPush() {
            Logger.info(TAG, "CFCCThread tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
            eventThread.wakeFromPush();
        }

        /**
         * Compares the wrapper's last-packet time before and after a 4000 ms wait; only a strictly
         * later time counts as an answer.
         */
        private boolean pingReceived() throws InterruptedException {
            final long lastPacketReceivedBeforeWait = ZangiWrapper.getLastPacketTime();
            Logger.info(TAG, "CFCCThread pingReceived() lastPacketReceivedBeforeWait =" + lastPacketReceivedBeforeWait + " isConnected=" + ZangiWrapper.isConnected());
            synchronized (this) {
                wait(CHECK_TIMEOUT);
            }
            final long lastPacketReceivedAfterWait = ZangiWrapper.getLastPacketTime();
            Logger.info(TAG, "CFCCThread pingReceived() lastPacketReceivedAfterWait =" + lastPacketReceivedAfterWait + " isConnected=" + ZangiWrapper.isConnected());
            return lastPacketReceivedAfterWait > lastPacketReceivedBeforeWait;
        }
    }

    /**
     * Probes the link once per resume: it starts paused, and each probe ends by pausing again,
     * whether it woke the event thread or saw an answer.
     */
    class WakeFromPushThread extends Thread {
        private boolean running = false;
        private boolean paused = false;
        private EventTimeOutThread eventThread;

        public WakeFromPushThread(EventTimeOutThread eventThread) {
            super("WakeFromPushThread");
            this.eventThread = eventThread;
            Logger.info(TAG, "WFPThread WakeFromPushThread()  isConnected=" + ZangiWrapper.isConnected());
        }

        @Override
        public void run() {
            Logger.debug(TAG, "==========================Starting WFPThread  =========================");
            try {
                Logger.info(TAG, "WFPThread run() pauseThread() isConnected=" + ZangiWrapper.isConnected());
                pauseThread();
                while (running) {
                    // The flag is checked again under the monitor so that a resume landing between
                    // the two checks is not missed.
                    if (paused) {
                        synchronized (this) {
                            if (paused) {
                                Logger.info(TAG, "WFPThread run() wait() isConnected=" + ZangiWrapper.isConnected());
                                wait();
                            }
                        }
                    }
                    Logger.info(TAG, "WFPThread check Thread isConnected=" + ZangiWrapper.isConnected());
                    // Skips the probe when stop arrived during the wait.
                    if (running) {
                        tryToSendPing();
                    }
                }
            } catch (InterruptedException ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
            Logger.debug(TAG, "==========================Stop WFPThread =========================");
        }

        private void tryToSendPing() throws InterruptedException {
            Logger.info(TAG, "WFPThread tryToSendPing sendPing()  isConnected=" + ZangiWrapper.isConnected());
            sendPing();
        }

        private void sendPing() throws InterruptedException {
            Logger.info(TAG, "WFPThread sendPing()  isConnected=" + ZangiWrapper.isConnected());
            // With no background socket and no sessions, the event thread is woken without
            // probing.
            if (!socketEnabledInBackground && AvSession.getSessionCount() <= 0) {
                Logger.info(TAG, "WFPThread !socketEnabledInBackgroundMode tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            } else
                if (!isConnected() || !ZangiWrapper.isPingSent()) {
                    Logger.info(TAG, "WFPThread sendPing tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                    tryToWakeFromPush();
                } else {
                    pingSent();
                }
        }

        private void pingSent() throws InterruptedException {
            Logger.info(TAG, "WFPThread pingSent isConnected=" + ZangiWrapper.isConnected());
            if (!pingReceived()) {
                Logger.info(TAG, "WFPThread pingSent tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            } else {
                // An answered ping means the link is alive, so the thread goes back to sleep.
                pauseThread();
            }
        }

        private void tryToWakeFromPush() {
            Logger.info(TAG, "WFPThread tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
            // Wakes the event thread through its synchronized wakeFromPush, then pauses so that
            // each resume leads to at most one wake.
            eventThread.wakeFromPush();
            pauseThread();
        }

        private boolean pingReceived() throws InterruptedException {
            final long lastPacketReceivedBeforeWait = ZangiWrapper.getLastPacketTime();
            Logger.info(TAG, "WFPThread pingReceived() lastPacketReceivedBeforeWait =" + lastPacketReceivedBeforeWait + " isConnected=" + ZangiWrapper.isConnected());
            synchronized (this) {
                wait(CHECK_TIMEOUT);
            }
            final long lastPacketReceivedAfterWait = ZangiWrapper.getLastPacketTime();
            Logger.info(TAG, "WFPThread pingReceived() lastPacketReceivedAfterWait =" + lastPacketReceivedAfterWait + " isConnected=" + ZangiWrapper.isConnected());
            return lastPacketReceivedAfterWait > lastPacketReceivedBeforeWait;
        }

        /**
         * Clears running and wakes a paused wait so that run can exit.
         */
        public void stopThread() {
            Logger.info(TAG, "WFPThread stopThread()");
            running = false;
            synchronized (this) {
                notify();
            }
        }

        @Override
        public synchronized void start() {
            Logger.info(TAG, "WFPThread start()");
            if (!running) {
                running = true;
                super.start();
            }
        }

        /**
         * Only sets the flag; the loop blocks on its next pass.
         */
        public void pauseThread() {
            Logger.info(TAG, "WFPThread pauseThread()");
            synchronized (this) {
                paused = true;
            }
        }

        /**
         * Clears the flag and wakes a paused run loop.
         */
        public void resumeThread() {
            Logger.info(TAG, "WFPThread resumeThread()");
            synchronized (this) {
                paused = false;
                notify();
            }
        }

        public synchronized void wakeFromPush() {
            Logger.info(TAG, "WFPThread wakeFromPush() isConnected=" + ZangiWrapper.isConnected());
            resumeThread();
        }
    }

    /**
     * Checks the link on alarm ticks and other resumes, and asks the event thread to reconnect
     * when it looks stale; after each check it pauses until the next resume.
     */
    class AlarmThread extends Thread {
        private boolean running = false;
        private boolean background = true;
        private boolean paused = false;
        private EventTimeOutThread eventThread;

        public AlarmThread(EventTimeOutThread eventThread) {
            super("AlarmThread");
            this.eventThread = eventThread;
            Logger.info(TAG, "Socket AThread()  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
        }

        @Override
        public void run() {
            Logger.debug(TAG, "==========================Starting AlarmThread check Thread =========================");
            try {
                // Starts paused unless the link is already CONNECTED; registration success, push
                // wakes and alarm ticks resume it.
                if (signalService.getStatus() != ConnectionState.CONNECTED) {
                    Logger.info(TAG, "AThread run() pauseThread()  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    pauseThread();
                }
                // Initial mode from the app services; later updates come through
                // setBackgroundMode.
                background = AppServices.getInstance().isBackgroundMode();
                while (running) {
                    if (paused) {
                        synchronized (this) {
                            if (paused) {
                                Logger.info(TAG, "AThread run() wait()  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                                wait();
                            }
                        }
                    }
                    // With no background socket while the app is in the background, the thread
                    // waits until notified by stop, resume, or a mode change while not paused.
                    if (!socketEnabledInBackground && ZangiApplication.isAppInBackground()) {
                        synchronized (this) {
                            Logger.info(TAG, "AThread APPLICATION IS IN BACKGROUND AND SOCKET IS DISABLED IN BACKGROUND NO ALARM!!!!!!");
                            wait();
                        }
                    }
                    // A reconnect is requested when no packet has arrived for 120000 ms, the
                    // state is not CONNECTED or no ping goes out. Otherwise the ping, whose answer
                    // keeps the link fresh, is sent and the thread pauses until the next alarm.
                    if (System.currentTimeMillis() - ZangiWrapper.getLastPacketTime() > MAX_METHOD_TIMEOUT || signalService.getStatus() != ConnectionState.CONNECTED
                            || !ZangiWrapper.isPingSent()) {
                        tryToReconnect();
                    } else {
                        Logger.info(TAG, "AThread pauseThread() delta < 120 sec");
                        pauseThread();
                    }
                }
            } catch (InterruptedException ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
            Logger.debug(TAG, "==========================Stop AThread check Thread =========================");
        }

        /**
         * Asks the event thread to reconnect, then pauses until the next resume.
         */
        private void tryToReconnect() {
            Logger.info(TAG, "AThread tryToReconnect() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            eventThread.notifyConnecting();
            pauseThread();
        }

        /**
         * Clears running and wakes any wait so that run can exit.
         */
        public void stopThread() {
            running = false;
            Logger.info(TAG, "AThread stopThread()");
            synchronized (this) {
                notify();
            }
        }

        @Override
        public synchronized void start() {
            Logger.info(TAG, "AThread start()");
            if (!running) {
                running = true;
                super.start();
            }
        }

        /**
         * Only sets the flag; run blocks on its next pass.
         */
        public void pauseThread() {
            Logger.info(TAG, "AThread pauseThread()");
            synchronized (this) {
                paused = true;
            }
        }

        /**
         * Clears the flag and wakes run so that it checks the link once.
         */
        public void resumeThread() {
            Logger.info(TAG, "AThread resumeThread()");
            synchronized (this) {
                paused = false;
                notify();
            }
        }

        /**
         * Also passes the mode to the event thread, and notifies its own loop only when not
         * paused.
         */
        public synchronized void setBackgroundMode(boolean isBackground) {
            Logger.info(TAG, "!!!!! AThread setBackgroundMode = " + isBackground);
            background = isBackground;
            eventThread.setBackgroundMode(isBackground);
            if (!paused) {
                notify();
            }
        }

        /**
         * Writes the outer class's flag, which the event thread and both probe threads read.
         */
        public synchronized void setEnabledInBackgroundMode(boolean isEnabled) {
            Logger.info(TAG, "!!!!! AThread setEnabledInBackgroundMode = " + isEnabled);
            socketEnabledInBackground = isEnabled;
        }
    }
}
