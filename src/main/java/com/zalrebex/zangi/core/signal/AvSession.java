/*
 * Models one audio or video call and keeps every live call in a static map keyed by session id,
 * with every static accessor synchronizing on that map. Static factories wrap a NativeCall,
 * register the session and arm a timer that fails the call if it has not reached IN_CALL in time.
 * The dial, trying and accept requests send the codec pair from buildCodecParams, which depends on
 * device computing power and network reachability. startMedia must build the media pipeline before
 * setState(IN_CALL) so that the mixer, consumer and video producer exist to be started there;
 * setState(TERMINATED) stops them. Local and remote hold share two flags whose OR decides whether
 * media is paused, and the hang-up family serializes on the static LOCK.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import com.amazonaws.transform.MapEntry;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.routing.AppMediaRoutingType;
import com.zalrebex.zangi.core.media.AudioConsumer;
import com.zalrebex.zangi.core.media.AudioMixer;
import com.zalrebex.zangi.core.media.AudioProcessor;
import com.zalrebex.zangi.core.media.MediaHandler;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoProducer;
import com.zalrebex.zangi.core.media.listeners.HeadsetListener;
import com.zalrebex.zangi.core.media.listeners.MediaSessionListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.AudioProcessSettingsProvider;
import com.zalrebex.zangi.core.util.CollectionUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.ObservableMap;
import com.zalrebex.zangi.core.util.Predicate;
import com.zalrebex.zangi.core.util.SafeTimer;
import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;
import com.zalrebex.zangi.core.wrapper.AudioProcessorWrapper;
import com.zalrebex.zangi.core.wrapper.CallBackend;
import com.zalrebex.zangi.core.wrapper.CallHandler;
import com.zalrebex.zangi.core.wrapper.NativeCall;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;
import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Implements the headset and routing listener callbacks so the audio router can notify the session
 * while it is IN_CALL; setState adds and removes this object as that listener.
 */
public class AvSession extends CallSession implements HeadsetListener, MediaSessionListener, Serializable {
    private final static String LOG_TAG = AvSession.class.getCanonicalName();

    /**
     * Static, so the hang-up, fail and close methods of all sessions serialize against one
     * another, not only calls on the same session.
     */
    public static final Object LOCK = new Object();

    /**
     * Registry of live sessions keyed by getSessionId(); the factories add to it, and
     * removeSession and removeActiveSessions take entries out.
     */
    private final static ObservableMap<String, AvSession> sessions = new ObservableMap<String, AvSession>(true);
    /**
     * Raw JSON kept as passed to setCallInfo and handed to createUi, whether or not it parsed.
     */
    private String callInfoJson;
    /**
     * Parsed form of callInfoJson; it keeps its previous value when a later parse fails.
     */
    private CallInfo callInfo;

    private VideoProducer videoProducer;
    private AudioConsumer audioConsumer;
    private AudioProcessor audioProcessor;
    private AudioMixer audioMixer;
    /**
     * Scheduled by the constructor to fire delay + 50000 ms after creation; set to null when it
     * fires or when startSuicideTimerExtended replaces it.
     */
    private SafeTimer suicideTimer;
    private final RecentItem recentCall;

    /**
     * Never null after construction, because the constructor substitutes a fresh NativeCall for a
     * null argument.
     */
    private NativeCall callWrapper;
    /**
     * Becomes true only when the media type includes audio, so a Video-only session never builds a
     * pipeline.
     */
    private boolean initialized;
    /**
     * Last value passed to ZangiWrapper.videoOn, so that setVideoSending calls the native toggle
     * only when the value changes.
     */
    private boolean videoSending;

    /**
     * Created only by startSuicideTimerExtended; null until then and again after its task runs.
     */
    private SafeTimer suicideTimerExtended = null;
    
    private boolean answerPending = false;

    /**
     * Set by startFakeCall; startCall clears it and sets fakeCallStarted, so at most one of the
     * two flags is set after startCall.
     */
    private boolean fakeCall = false;
    private boolean fakeCallStarted = false;

    private boolean pendingFlag = false;
    private boolean answered = false;

    /**
     * Local hold flag; media is paused whenever this or remoteHold is true.
     */
    private boolean onHold = false;
    private boolean remoteHold = false;
    
    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for anything that is not a CallBase; otherwise
        // compareSession returns 0, so every pair of sessions compares equal.
        return compareSession((CallBase) o);
    }

    @Override
    protected CallBackend getBackend() {
        return getCallWrapper();
    }

    /**
     * Invoked only through the static factories, which also register the session in the map.
     */
    protected AvSession(NativeCall wrapper, MediaHandler mediaSession, CallState state, long delay) {
        // A null wrapper is replaced here, so later calls on callWrapper need no null check.
        if (wrapper == null) {
            wrapper = new NativeCall();
        }
        this.callWrapper = wrapper;
        this.recentCall = new RecentItem();
        this.recentCall.setMediaController(mediaSession);
        // Links the recent-call item to the native call id, with a wall-clock start in
        // milliseconds since the epoch.
        this.recentCall.setExtra(wrapper.getCallId());
        this.recentCall.setStartTime(System.currentTimeMillis());
        // Uses elapsedRealtime, a monotonic clock, unlike the wall-clock time stored on the recent
        // item above.
        this.setStartTime(SystemClock.elapsedRealtime());
        this.mediaSession = mediaSession;
        // Calls the base setter directly, skipping this class's override, so no audio mode,
        // listener or media side effects and no change notification happen during construction.
        super.setState(state);
        this.suicideTimer = new SafeTimer("AV session suicide timer");
        // For example, an incoming session created with delay 0 fails 50 s later unless it has
        // reached IN_CALL or TERMINATED by then.
        this.suicideTimer.schedule(suicideTimerTask, delay + 50000);
    }

    /**
     * Create incoming AV session.
     *
     * @param wrapper
     * @param status
     * @param phone_
     * @param phone_to
     * @return the created AV session.
     */
    public static AvSession createIncomingSession(NativeCall wrapper, RtmpMediaType status, String phone_, String phone_to) {
        // Holding the registry lock makes building and registering the session atomic for readers
        // that also lock the map.
        synchronized (sessions) {
            MediaHandler media;
            switch (status) {
                case rtmp_media_audio:
                    media = MediaHandler.Audio;
                    break;
                case rtmp_media_video:
                    media = MediaHandler.Video;
                    break;
                case rtmp_media_audiovideo:
                    media = MediaHandler.AudioVideo;
                    break;
                // Any other media type returns null before a session, timer or registry entry is
                // created.
                default:
                    return null;
            }
            // Incoming sessions pass delay 0, so their suicide timer fires 50 s after creation.
            AvSession session = new AvSession(wrapper, media, CallState.INCOMING, 0);
            Logger.info(LOG_TAG, "!!!!!Take incoming session= " + session);
            // When phone_ is null none of the three numbers is set, so phone_to is ignored as
            // well.
            if (phone_ != null) {
                // The local number and extra info get a "+" prefix, while the remote number keeps
                // phone_ unchanged; extra info later becomes the UI call key.
                session.setLocalNumber("+" + phone_);
                session.setExtraInfo("+" + phone_to);
                session.setRemoteNumber(phone_);
            }
            sessions.put(session.getSessionId(), session);
            return session;
        }
    }

    /**
     * Create out AV session.
     *
     * @param media
     * @param remote
     * @param delay
     * @return the created AV session.
     */
    public static AvSession createOutgoingSession(MediaHandler media, String remote, long delay) {
        AvSession session = null;
        Logger.info(LOG_TAG, "!!!!!Create out session" + media);
        synchronized (sessions) {
            NativeCall wrapper = new NativeCall();
            // A negative code from native call preparation aborts before any session object or
            // timer exists.
            int code = ZangiWrapper.prepareCall_(wrapper.getCallId());
            if (code < 0) {
                Logger.info(LOG_TAG, "!!!!!Create out session" + media);
                return null; // unable to create AV session
            }
            // Outgoing sessions start in NONE. startCall only dials from that state.
            session = new AvSession(wrapper, media, CallState.NONE, delay);
            Logger.info(LOG_TAG, "!!!!!Out session created " + session.getSessionId());
            sessions.put(session.getSessionId(), session);
            // These setters run inside the lock, so readers that lock the registry first see the
            // session with its direction and number already set.
            session.setOutgoing(true);
            session.setRemoteNumber(remote);
        }
        return session;
    }

    public static AvSession createFakeSession(String remote, long delay) {
        AvSession session;
        synchronized (sessions) {
            NativeCall wrapper = new NativeCall();
            // VoIP mode is set before preparation so that isAudioOnly is true for this session and
            // audioCodecList takes its VoIP branch.
            wrapper.setVoipMode(true);
            int code = ZangiWrapper.prepareCall_(wrapper.getCallId());
            if (code < 0) {
                return null; // unable to create AV session
            }
            // Fake sessions are always audio-only and start in NONE, like outgoing sessions.
            session = new AvSession(wrapper, MediaHandler.Audio, CallState.NONE, delay);
            sessions.put(session.getSessionId(), session);
            session.setOutgoing(true);
            session.setRemoteNumber(remote);
        }
        return session;
    }

    public static void removeSession(AvSession session) {
        synchronized (sessions) {

            // A null or already removed session returns quietly, so repeated removal is harmless.
            if (session == null || !sessions.containsKey(session.getSessionId())) {
                return;
            }
            String avSessionId = session.getSessionId();
            // Resources are released before the entry is removed, both under the registry lock.
            session.releaseResources();
            sessions.remove(avSessionId);
        }
    }

    public static void hangUpSession(AvSession session) {
        Logger.info(LOG_TAG, "CLOSE AND RELEASE SESSION " + session);
        // With a session given, that session is hung up and removed; with null, the first active
        // session is used instead, and nothing happens if there is none.
        if (session != null) {
            session.hangUp();
            removeSession(session);
            return;
        }
        AvSession active = getActiveSession();
        if (active != null) {
            active.hangUp();
            removeSession(active);
            return;
        }
    }

    /**
     * If a getter throws NullPointerException, the error is logged and the UI object is returned
     * with only the fields set before the failure.
     */
    public ZangiAVSessionUI createUi() {
        ZangiAVSessionUI sUi = null;
        try {
            // A NullPointerException from any later getter leaves the remaining fields unset, as
            // the method's own comment describes.
            sUi = new ZangiAVSessionUI();
            sUi.setSessionId(getSessionId());
            // The peer id comes from the local number and the conversation id from the remote
            // number.
            sUi.setPeerId(getLocalNumber());
            sUi.setVideoEnabled(isVideoCall());
            sUi.setIncoming(isIncoming());
            sUi.setCallKey(getExtraInfo());
            sUi.setConvJid(getRemoteNumber());
            sUi.setCallInfoJson(callInfoJson);
            sUi.setMuted(isMuted());
            sUi.setOnHold(isOnHold());
        } catch (NullPointerException e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
        return sUi;
    }

    /**
     * Drops every non-TERMINATED session from the map without hanging it up or calling
     * releaseResources, and returns true in every case.
     */
    public static boolean removeActiveSessions() {
        synchronized (sessions) {
            Iterator<AvSession> iterator = sessions.values().iterator();
            while (iterator.hasNext()) {
                AvSession session = iterator.next();
                if (session.isActive()) {
                    sessions.remove(session.getSessionId());
                }
            }
            return true;
        }
    }

    /**
     * True only when a mixer exists and reports itself muted; false before startMedia or after
     * TERMINATED.
     */
    public boolean isAudioEnabled() {
        return audioMixer != null && audioMixer.isMuted();
    }

    /**
     * Has no effect when there is no mixer, that is before startMedia or after the session
     * terminated.
     */
    public void setMixerMuted(boolean on) {
        if (audioMixer != null) {
            audioMixer.setMuted(on);
        }
    }

    /**
     * Get session with specified session id.
     *
     * @param sessionId
     * @return the call session object
     */
    public static AvSession getSession(String sessionId) {
        synchronized (sessions) {
            // Returns null for an id that is not registered.
            return sessions.containsKey(sessionId) ? sessions.get(sessionId) : null;
        }
    }

    /**
     * Find specified session.
     *
     * @param p predicate
     * @return call session
     */
    public static AvSession findSessionWhere(Predicate<AvSession> p) {
        synchronized (sessions) {
            // The predicate runs while the registry lock is held, so it should not block.
            return CollectionUtils.find(sessions.values(), p);
        }
    }

    /**
     * Get sessions count.
     *
     * @return number of all sessions.
     */
    public static int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Check for active sessions.
     *
     * @return true if exist session that is active.
     */
    public static boolean hasActiveSession() {
        // "Active" means any state other than TERMINATED, so NONE and INCOMING sessions count too.
        synchronized (sessions) {
            boolean isActive = false;
            for (AvSession session : sessions.values()) {
                if (session.isActive()) {
                    isActive = true;
                    break;
                }
            }
            return isActive;
        }
    }

    /**
     * Return first active session.
     *
     * @return the active session.
     */
    public static AvSession getActiveSession() {
        // Returns whichever active session the map's iteration yields first.
        synchronized (sessions) {
            AvSession result = null;
            Iterator<AvSession> iterator = sessions.values().iterator();
            while (iterator.hasNext()) {
                AvSession session = iterator.next();
                if (session.isActive()) {
                    result = session;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Dials only from NONE, so repeated calls after the first do nothing beyond rebuilding codecs
     * and clearing the fake-call flag.
     */
    public void startCall(final int bitrate) {
        Logger.info(LOG_TAG, "CHECK_PHASE startCall() ");
        // Starting a fake call marks it as started, which isFakeCallStarted reports afterwards.
        if (fakeCall) {
            Logger.info(LOG_TAG, "CHECK_PHASE startCall() inFakeCallState ");
            fakeCall = false;
            fakeCallStarted = true;
        }
        final MapEntry<String, String> codecs = buildCodecParams();
        NetworkReachability.ReachabilityStatus reachability = NetworkReachability.getReachability();
        boolean useEC = reachability == NetworkReachability.ReachabilityStatus.TBIReachableVia2G;

        Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run()");
        String bluetoothDeviceAddress = null;

        // Only on API 23 and later is the connected device address looked up; on older versions
        // null is passed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            bluetoothDeviceAddress = AppServices.getInstance().getAudioRouter().getConnectedDeviceAddress();
        }
        if (state == CallState.NONE) {
            // Moving to IN_PROGRESS before dialing means a second startCall sees a state other
            // than NONE and does not dial again.
            setState(CallState.IN_PROGRESS);
            // AudioVideo and Video go through videoCall; every other media type, including Audio,
            // uses audioCall. The boolean results are only logged.
            switch (getMediaSession()) {
                case AudioVideo:
                case Video:
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                    // Codec pair key is the audio list, value the video list.
                    boolean resultVideo = callWrapper.videoCall(getRemoteNumber(), codecs.getKey(), codecs.getValue(), bluetoothDeviceAddress, bitrate);
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
                    break;
                default:
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                    boolean resultAudio = callWrapper.audioCall(getRemoteNumber(), codecs.getKey(), codecs.getValue(), bluetoothDeviceAddress, bitrate);
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                    break;
            }
        }
    }

    public void startFakeCall() {
        // Set on the calling thread before the worker starts, so a startCall made right after sees
        // the flag.
        fakeCall = true;
        Thread thread = new Thread("startFakeCallThread") {
            @Override
            public void run() {
                final MapEntry<String, String> codecs = buildCodecParams();
                NetworkReachability.ReachabilityStatus reachability = NetworkReachability.getReachability();
                // The native fake call takes the 2G state as an integer flag (1 on 2G, else 0) and
                // receives only the audio codec list.
                int useEC = reachability == NetworkReachability.ReachabilityStatus.TBIReachableVia2G ? 1 : 0;
                callWrapper.fakeCall(getRemoteNumber(), codecs.getKey(), useEC, 0);
            }
        };

        thread.start();
    }

    /**
     * Sends the trying request without checking state, and ignores the result; sendCallRequest is
     * the variant that checks state and returns the result.
     */
    public void startOutgoingCall() {
        final MapEntry<String, String> codecs = buildCodecParams();
        String bluetoothDeviceAddress = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            bluetoothDeviceAddress = AppServices.getInstance().getAudioRouter().getConnectedDeviceAddress();
        }

        callWrapper.tryingCall(codecs.getKey(), codecs.getValue(), bluetoothDeviceAddress);
    }

    protected CallHandler getCallWrapper() {
        return this.callWrapper;
    }

    @Override
    public RecentItem getRecentCall() {
        return recentCall;
    }


    /**
     * Builds the consumer, mixer, audio processor and video producer together, and only for Audio
     * or AudioVideo. A Video-only session leaves all four null and returns false on every call.
     */
    private boolean initMediaPipeline() {
        Logger.debug(LOG_TAG, "initializeConsumersAndProducers()");
        if (!initialized) {
            if (mediaSession == MediaHandler.Audio || mediaSession == MediaHandler.AudioVideo) {
                audioConsumer = new AudioConsumer(new AudioConsumerWrapper());
                audioConsumer.setSessionId(super.getSessionId());
                // The mixer wraps the processor class from the wrapper package, not the
                // media-package AudioProcessor assigned to audioProcessor below.
                audioMixer = new AudioMixer(new com.zalrebex.zangi.core.wrapper.AudioProcessor());
                audioMixer.setSessionId(super.getSessionId());
                audioProcessor = new AudioProcessor(new AudioProcessorWrapper());
                videoProducer = new VideoProducer(new VideoProducerWrapper());
                initialized = true;
            }
        }
        return initialized;
    }

    private void releaseResources() {

    }

    /**
     * Starts rendering through the audio processor; has no effect until startMedia has built the
     * pipeline.
     */
    public final void attachRenderer(Context ctx, NativeGL20RendererYUV renderer) {
        if (audioProcessor != null) {
            audioProcessor.startPreview(ctx, renderer);
        }
    }

    public final void attachPreview(MyProxyVideoProducerPreview preview, Context ctx) {
        if (videoProducer != null) {
            // The preview is attached before the producer starts previewing.
            videoProducer.setPreview(preview, ctx);
            videoProducer.startPreview();
        }
    }

    public boolean isVideoSending() {
        return videoSending;
    }

    /**
     * For example, true then false stops the producer and calls videoOn(false); false then false
     * does nothing native. The producer is stopped only on a true-to-false change.
     */
    public void setVideoSending(boolean enabled) {
        if (videoProducer != null && videoSending && !enabled) {
            videoProducer.stop();
        }
        if (this.videoSending != enabled) {
            ZangiWrapper.videoOn(enabled);
        }

        this.videoSending = enabled;
    }

    public void setVideoPaused(boolean paused) {
        if (videoProducer != null) {
            videoProducer.setPaused(paused);
        }
    }

    public boolean isVideoPaused() {
        return videoProducer != null && videoProducer.isPaused();
    }

    public boolean isVideoRunning() {
        return videoProducer != null && videoProducer.isRunning();
    }

    /**
     * Returns the producer's result, or 0 when no producer exists; dest is not used.
     */
    public int setVideoRotation(boolean dest, int rotation) {
        return videoProducer != null ? videoProducer.setRotation(rotation) : 0;
    }

    /**
     * One flag drives both mixer processing and speakerphone output on the consumer.
     */
    public void setAudioProcessing(boolean enabled) {
        if (audioMixer != null) {
            audioMixer.setProcessingEnabled(enabled);
        }
        if (audioConsumer != null) {
            audioConsumer.setSpeakerphoneOn(enabled);
        }
    }

    /**
     * MODE_IN_COMMUNICATION is the Android audio mode for two-way VoIP audio; MODE_NORMAL restores
     * regular playback.
     */
    public void setAudioModeInCall(boolean inCall) {
        AudioManager am = ZangiApplication.getAudioManager();
        if (inCall) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public boolean isActive() {
        // Only TERMINATED counts as inactive, so a session in NONE is active.
        return state != CallState.TERMINATED;
    }

    @Override
    public void setState(CallState state) {
        // Repeating the current state does nothing, so the side effects and the change
        // notification run once per transition.
        if (this.state != state) {
            super.setState(state);
            switch (state) {
                case IN_CALL:
                    setAudioModeInCall(true);

                    // register currently to audio route and bluetooth change
                    AppMediaRoutingType routingType = AppServices.getInstance().getAudioRouter().getRoutingType();
                    Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + routingType);
                    // Subscribes this session to headset and routing events; the TERMINATED branch
                    // removes both subscriptions.
                    AppServices.getInstance().getAudioRouter().getHeadsetListeners().addListener(this);
                    AppServices.getInstance().getAudioRouter().getRoutingListeners().addListener(this);
                    Logger.info(LOG_TAG, "AUDIO-ROUT Listeners Added");
                    // Audio starts only if startMedia already built the pipeline; the routing type
                    // is applied and the consumer callback prepared before the mixer starts.
                    if (audioMixer != null && audioConsumer != null) {
                        audioMixer.setRoutingType(AppServices.getInstance().getAudioRouter().getRoutingType().getValue());
                        audioConsumer.prepareCallback();
                        audioConsumer.startCallback();
                        audioMixer.start();
                    }
                    if (videoProducer != null) {
                        videoProducer.start();
                    }

                    break;
                case TERMINATED:
                    // unregister from audio route and bluetooth change
                    AppServices.getInstance().getAudioRouter().getHeadsetListeners().removeListener(this);
                    AppServices.getInstance().getAudioRouter().getRoutingListeners().removeListener(this);

                    Logger.info(LOG_TAG, "AUDIO-ROUT Listeners Removed");
                    // The consumer's presence stands for the whole pipeline, because
                    // initMediaPipeline creates all four components together; each is stopped and
                    // then nulled.
                    if (audioConsumer != null) {
                        audioConsumer.stopCallback();
                        audioConsumer = null;
                        audioMixer.stop();
                        audioMixer = null;
                        audioProcessor.onStop();
                        audioProcessor = null;
                        videoProducer.stop();
                        videoProducer = null;
                    }
                    releaseResources();
                    break;
                default:
                    break;
            }
            // Listeners are notified after the media side effects above have run.
            super.notifyChanged(this);
        }
    }

    /**
     * Stops the audio processor and video producer but leaves the mixer and consumer running;
     * videoSending is cleared without calling videoOn.
     */
    public void stopMedia() {
        videoSending = false;
        if (audioProcessor != null) {
            audioProcessor.onStop();
        }
        if (videoProducer != null) {
            videoProducer.stop();
        }
    }

    public long getCallDuration() {
        return recentCall.getStartTime();
    }

    /**
     * Returns false without sending when the connection status is TERMINATED; otherwise it sends
     * the same trying request as startOutgoingCall and returns its result.
     */
    public boolean sendCallRequest() {
        if (getStatus() == ConnectionState.TERMINATED) {
            return false;
        }
        final MapEntry<String, String> codecs = buildCodecParams();
        String bluetoothDeviceAddress = null;
        
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
	        bluetoothDeviceAddress = AppServices.getInstance().getAudioRouter().getConnectedDeviceAddress();
		}
	        
        return callWrapper.tryingCall(codecs.getKey(), codecs.getValue(), bluetoothDeviceAddress);
    }

    /**
     * Answers an incoming call with the same codecs and device as the trying request; the accepted
     * event then connects the session.
     */
    public boolean acceptCall() {
        // Unlike the other request paths, this looks up the connected device address at every API
        // level.
        final MapEntry<String, String> codecs = buildCodecParams();
        return callWrapper.callWithInvite(codecs.getKey(), codecs.getValue(),
                AppServices.getInstance().getAudioRouter().getConnectedDeviceAddress());
    }

    // Video codec preference list, narrowed for weaker devices and 2G networks.
    private String videoCodecList(int computingPower) {
        String zangiVideoCodecList = "vp8.5;vp8.4;vp8.5_2g;vp8;vp8.1";

        // Worked example: power 2,500,000 gives "vp8.1", and 4,000,000 gives "vp8;vp8.1"; at
        // 5,000,000 or more the full list is kept.
        if (computingPower < 3000000) {
            zangiVideoCodecList = "vp8.1";
        } else if (computingPower < 5000000) {
            zangiVideoCodecList = "vp8;vp8.1";
        }

        switch (NetworkReachability.getReachability()) {
            // On 2G only devices at 5,000,000 or more change list; for example, 6,000,000 gives
            // "vp8.5_2g;vp8;vp8.1", while weaker devices keep the list chosen above.
            case TBIReachableVia2G: {
                if (computingPower < 5000000) {
                    // use the default
                } else {
                    zangiVideoCodecList = "vp8.5_2g;vp8;vp8.1";
                }
            }
            break;
            default:
                break;
        }

        return zangiVideoCodecList;
    }

    // Audio codec preference list; depends on the country block flag, device power and network.
    private String audioCodecList(int computingPower) {
        int audioBlockCountry = ZangiWrapper.getAudioBlockCountry();
        // Default
        String zangiAudioCodecList = "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex";
        // A block flag of 0 reorders the list; any other value keeps the default order and skips
        // the network and VoIP branches below.
        if (audioBlockCountry == 0)
            zangiAudioCodecList = "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex";

        // For example, with power 2,500,000 and a nonzero flag the result is
        // "opus_abc;gsm_abc;gsm;gsm_2g;speex" whatever the network.
        if (computingPower < 3000000) {
            zangiAudioCodecList = "opus_abc;gsm_abc;gsm;gsm_2g;speex";
            if (audioBlockCountry == 0)
                zangiAudioCodecList = "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex";
        }
        if (audioBlockCountry == 0) {
            switch (NetworkReachability.getReachability()) {
                // With flag 0 on 2G, the power threshold decides whether opus_abc comes before or
                // after gsm_2g; this replaces the list chosen above.
                case TBIReachableVia2G: {
                    if (computingPower < 3000000) {
                        zangiAudioCodecList = "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex";
                    } else {
                        zangiAudioCodecList = "opus16_8;opus8_8;gsm_2g;opus_abc;gsm_abc;speex";
                    }
                }
                break;
                default:
            }
            // Checked last, so with flag 0 a VoIP session always gets this list, overriding the
            // power and network choices.
            if (isAudioOnly()) {
                zangiAudioCodecList = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
            }
        }

        return zangiAudioCodecList;
    }

    // Key holds the audio codec list, value the video codec list.
    private MapEntry<String, String> buildCodecParams() {
        int computingPower = ZangiApplication.getComputingPower();
        String videoCodecList = videoCodecList(computingPower);
        String audioCodecList = audioCodecList(computingPower);

        // Trims at most one leading and one trailing separator from the audio list only, so for
        // example ";gsm;" becomes "gsm".
        if (audioCodecList.startsWith(";")) {
            audioCodecList = audioCodecList.substring(1);
        }

        if (audioCodecList.endsWith(";")) {
            audioCodecList = audioCodecList.substring(0, audioCodecList.length() - 1);
        }
        // The key carries the audio list and the value the video list, which is how every caller
        // reads it.
        MapEntry<String, String> params = new MapEntry<String, String>();
        params.setKey(audioCodecList);
        params.setValue(videoCodecList);

        return params;
    }


    /**
     * For example, an INCOMING session not yet accepted is declined; one already accepted but
     * still INCOMING goes through hangup(state); a TERMINATED one is only closed.
     */
    public boolean hangUp() {
        synchronized (LOCK) {
            Logger.info(LOG_TAG, "PING-PONG !!!!!Hang Up " + callWrapper);
            if (state.equals(CallState.TERMINATED)) {
                boolean res = this.callWrapper.close();
                Logger.info(LOG_TAG, "PING-PONG Hangup closeCall Session Id = " + this.callWrapper.getCallId());
                return res;
            } else if (state.equals(CallState.INCOMING) && !super.isAccepted()) {
                Logger.info(LOG_TAG, "PING-PONG !!!!!Hang Up REJECT" + callWrapper);
                return this.callWrapper.decline();
            }
            Logger.info(LOG_TAG, "PING-PONG !!!!!Hang Up hangup" + callWrapper);
            return this.callWrapper.hangup(state);
        }
    }

    /**
     * Passes the current state to the native fake-call hang-up, under the shared LOCK like the
     * other hang-up variants.
     */
    public boolean hangUpFakeCall() {
        synchronized (LOCK) {
            Logger.info(LOG_TAG, "PING-PONG !!!!!hangUpFakeCall " + callWrapper);
            return this.callWrapper.hangupFake(state);
        }
    }

    /**
     * Same pattern as hangUpFakeCall, for the native answering-call hang-up.
     */
    public boolean hangUpAnsweringCall() {
        synchronized (LOCK) {
            Logger.info(LOG_TAG, "PING-PONG !!!!!hangUpAnsweringCall " + callWrapper);
            return this.callWrapper.hangupAnswering(state);
        }
    }

    /**
     * Same pattern, reporting the hang-up result to the native layer with the current state.
     */
    public boolean hangUpResult() {
        synchronized (LOCK) {
            Logger.info(LOG_TAG, "PING-PONG !!!!!hangupCallResult " + callWrapper);
            return this.callWrapper.hangupResult(state);
        }
    }

    /**
     * Called by both suicide timer tasks; a TERMINATED session is only closed, otherwise the
     * native fail call gets the state and whether the call was accepted.
     */
    public boolean failCall() {
        synchronized (LOCK) {
            Logger.info(LOG_TAG, "!!!!!FAIL " + callWrapper);
            if (state.equals(CallState.TERMINATED)) {
                return this.callWrapper.close();
            }
            return this.callWrapper.failCall(state, super.isAccepted());
        }
    }

    public boolean closeCall() {
        synchronized (LOCK) {
            return this.callWrapper.close();
        }
    }

    /**
     * Does nothing and returns false unless the session is active and not already on local hold;
     * otherwise it returns the native hold result.
     */
    public boolean holdCall() {
        boolean res = false;

        if (isActive() && !isOnHold()) {
            // The flag is set first, so the pause expressions below evaluate to true.
            setOnHold(true);

            if (audioMixer != null) {
                audioMixer.setPaused(onHold || remoteHold);
            }

            if (this.videoProducer != null) {
                Logger.info(LOG_TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
                this.videoProducer.setPaused(onHold || remoteHold);
            }

            if (audioConsumer != null) {
                audioConsumer.pauseCallback();
            }

            res = this.callWrapper.hold();
        }
        return res;
    }

    /**
     * Unlike holdCall, this applies whatever the session state is and sends nothing to the native
     * layer.
     */
    public void remoteHold() {
        setRemoteHold(true);

        if (audioMixer != null) {
            audioMixer.setPaused(onHold || remoteHold);
        }

        if (this.videoProducer != null) {
            Logger.info(LOG_TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            this.videoProducer.setPaused(onHold || remoteHold);
        }

        if (audioConsumer != null) {
            audioConsumer.pauseCallback();
        }
    }

    /**
     * For example, with both holds set, resuming clears onHold but the media stays paused and the
     * consumer stays paused because remoteHold is still true; the native unhold is still sent.
     */
    public boolean resumeCall() {
        boolean res = false;
        if (isActive() && isOnHold()) {
            setOnHold(false);

            if (audioMixer != null) {
                audioMixer.setPaused(onHold || remoteHold);
            }

            if (this.videoProducer != null) {
                Logger.info(LOG_TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
                this.videoProducer.setPaused(onHold || remoteHold);
            }
            if (audioConsumer != null && !onHold && !remoteHold) {
                audioConsumer.unPauseCallback();
            }
            res = this.callWrapper.unhold();
        }
        return res;
    }

    /**
     * Mirrors resumeCall for the remote side: media resumes only when the local hold is also
     * clear.
     */
    public void remoteUnhold() {
        setRemoteHold(false);

        if (audioMixer != null) {
            audioMixer.setPaused(onHold || remoteHold);
        }

        if (this.videoProducer != null) {
            Logger.info(LOG_TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            this.videoProducer.setPaused(onHold || remoteHold);
        }

        // The consumer is unpaused only when neither the local nor the remote hold is set.
        if (audioConsumer != null && !onHold && !remoteHold) {
            audioConsumer.unPauseCallback();
        }
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    public void setRemoteHold(boolean remoteHold) {
        this.remoteHold = remoteHold;
    }

    /**
     * Returns the same flag as isRemoteHold.
     */
    public boolean isRemoteHeld() {
        return remoteHold;
    }

    /**
     * Same test as isAudioEnabled: true only when a mixer exists and is muted.
     */
    public boolean isAudioActive() {
        return audioMixer != null && audioMixer.isMuted();
    }

    /**
     * Same effect as setMixerMuted; the flag value is passed to the mixer's mute setting.
     */
    public void setEnabledFlag(boolean enabled) {
        if (audioMixer != null) {
            audioMixer.setMuted(enabled);
        }
    }

    /**
     * Sends the digits string through the native DTMF call and returns its result.
     */
    public boolean handleDigits(String digits) {
        return callWrapper.sendDtmf(digits);
    }

    public int compareSession(CallBase other) {
        return 0;
    }

    /**
     * Stores the raw JSON before parsing, so createUi shows it even when parsing fails.
     */
    public void setCallInfo(String json) {
        this.callInfoJson = json;
        ObjectMapper mapper = new ObjectMapper();
        CallInfo info = null;
        Logger.info(LOG_TAG, "SETTING CALLINFO!!!!!" + json);
        try {
            // On IOException only logs happen, and callInfo keeps its previous value.
            info = mapper.readValue(json, new TypeReference<CallInfo>() {
            });
            this.callInfo = info;
        } catch (IOException e) {
            Logger.info(LOG_TAG, "CALL INFO FAIL!!!!!" + json);
            Logger.debug(LOG_TAG, e.getMessage());
        }
    }

    public void setWrapperFlag(boolean flag) {
        callWrapper.setFlag(flag);
    }

    /**
     * Reads the wrapper flag set through setWrapperFlag, not the session's media type.
     */
    public boolean isVideoCall() {
        return this.callWrapper.getFlag();
    }

    /**
     * True for sessions from createFakeSession, which set VoIP mode; it selects the VoIP branch of
     * audioCodecList.
     */
    public boolean isAudioOnly() {
    	return this.callWrapper.isVoipMode();
    }

    public int getVideoWidth() {
        return videoProducer != null ? videoProducer.getWidth() : 0;
    }

    public int getVideoHeight() {
        return videoProducer != null ? videoProducer.getHeight() : 0;
    }

    public boolean isAudioRunning() {
        return audioProcessor != null ? audioProcessor.isRunning() : false;
    }

    public void pauseAudioProcessor() {
        if (audioProcessor != null) {
            audioProcessor.onPause();
        }
    }

    /**
     * Safe to repeat, since initMediaPipeline builds only once; for a Video-only session no
     * processor exists, so nothing is registered.
     */
    public void startMedia() {
        initMediaPipeline();
        if (audioProcessor != null) {
            audioProcessor.registerVideoHandler();
        }
    }

    public boolean isAnswerPending() {
        return answerPending;
    }

    public void setAnswerPending(boolean answerPending) {
        this.answerPending = answerPending;
    }

    // Implementation of  <<Audio routing>>
    @Override
    public void onHeadsetDisconnected() {
        Logger.info(LOG_TAG, "AUDIO-ROUT onHeadsetDisconnected()");
        // Routes as a headset only if the router still reports audio on the headset after the
        // disconnect.
        if (AppServices.getInstance().getAudioRouter().isAudioGoesByHeadset()) {
            Logger.info(LOG_TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            onHeadsetRouted();
        }
    }

    @Override
    public void onHeadsetConnected() {
        Logger.info(LOG_TAG, "AUDIO-ROUT onHeadsetConnected()");
        try {
            // Blocks the notifying thread for 500 ms before asking the router; an interruption is
            // swallowed and the check runs anyway.
            Thread.sleep(500);
        } catch (Exception e) {
        }
        if (AppServices.getInstance().getAudioRouter().isAudioGoesByHeadset()) {
            Logger.info(LOG_TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            onHeadsetRouted();
        }
    }

    @Override
    public void onBluetoothRouted() {
        AppMediaRoutingType newRoute = AppMediaRoutingType.ROUTING_BLUETOOTH;
        if (audioMixer != null) {
            audioMixer.setRoutingType(newRoute.getValue());
        }
        Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + newRoute);
        Logger.info(LOG_TAG, "AUDIO-ROUT audioRoutedToBluetooth()");
    }

    @Override
    public void onHeadsetRouted() {
        AudioProcessSettings settings = AudioProcessSettingsProvider.getAudioSettings();
        AppMediaRoutingType newRoute = AppMediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED;
        // When the headsetOff setting is on, the router's current routing type is used instead of
        // the wired headset route.
        if(settings.headsetOff) {
            newRoute = AppServices.getInstance().getAudioRouter().getRoutingType();
        }
        if (audioMixer != null) {
            audioMixer.setRoutingType(newRoute.getValue());
        }
        Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + newRoute);
        Logger.info(LOG_TAG, "AUDIO-ROUT audioRoutedToHeadset()");
    }


    @Override
    public void onSpeakerRouted() {
        // Applies the speaker route to the mixer; there is no effect without a mixer.
        AppMediaRoutingType newRoute = AppMediaRoutingType.ROUTING_SPEAKER;
        if (audioMixer != null) {
            audioMixer.setRoutingType(newRoute.getValue());
        }
        Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + newRoute);
        Logger.info(LOG_TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }

    public boolean isFakeCall() {
        return fakeCall;
    }

    public boolean isFakeCallStarted() {
        return fakeCallStarted;
    }

    /**
     * Only stored here; nothing in this class reads pendingFlag or answered.
     */
    public void setPendingFlag(boolean flag) {
        pendingFlag = flag;
    }

    public boolean isPendingFlag() {
        return pendingFlag;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean flag) {
        answered = flag;
    }

    /**
     * When the timer fires, an IN_CALL or TERMINATED session is left alone. A session in any other
     * state is failed, but only if it is still registered. In
     * every case the base timer is then cancelled and cleared.
     */
    private final TimerTask suicideTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (AvSession.this.state == CallState.IN_CALL) {

            } else {
                if (AvSession.this.state != CallState.TERMINATED) {
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide mState = " + AvSession.this.state);
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + mConnectionState);
                    String sessionId = getSessionId();
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
                    // This lookup is only logged; the check below looks the session up again.
                    AvSession session = getSession(sessionId);
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide session = " + session);
                    if (getSession(sessionId) != null) {
                        Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide failCall()");
                        failCall();
                    }
                }
            }
            // Nulling the field makes a later startSuicideTimerExtended skip cancelling this
            // timer.
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };

    /**
     * For example, called 30 s after an outgoing session with delay 0 is created, the failure
     * moves from the 50 s mark to 75 s. The new timer is scheduled before the base timer and its
     * task are cancelled.
     */
    public void startSuicideTimerExtended() {
        suicideTimerExtended = new SafeTimer("AV session suicide timer");
        suicideTimerExtended.schedule(suicideTimerExtendedTask, 45000);
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer = null;
            if (suicideTimerTask != null) {
                suicideTimerTask.cancel();
            }
        }
    }

    /**
     * Runs the same check as the base task: IN_CALL and TERMINATED sessions are left alone, and
     * others still registered are failed.
     */
    private final TimerTask suicideTimerExtendedTask = new TimerTask() {
        @Override
        public void run() {
            if (AvSession.this.state == CallState.IN_CALL) {

            } else {
                if (AvSession.this.state != CallState.TERMINATED) {
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + AvSession.this.state);
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + mConnectionState);
                    String sessionId = getSessionId();
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
                    AvSession session = getSession(sessionId);
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session);
                    if (getSession(sessionId) != null) {
                        Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                        failCall();
                    }
                }
            }
            // Cancels and clears the extended timer so its thread can end and the field reads null
            // afterwards.
            suicideTimerExtended.cancel();
            suicideTimerExtended = null;
        }
    };
}
