/*
 * Receives decoded video frames from a native wrapper callback and draws them on a dedicated
 * looper thread through a YUV GL renderer. It also runs a watchdog thread that notices when the
 * stream stalls and broadcasts invite events when media starts, stops or has a poor connection.
 * startPreview must run first to create the looper, renderer and handler. Until then queueFrame
 * drops frames but still stamps lastFrameTime and starts the watchdog. Drawing, clearing and
 * onStop share the instance monitor, so a frame is never drawn while the preview is being reset.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.MediaPluginEventType;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiMediaPluginEventArgs;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.media.video.VideoFrame;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.AudioProcessorWrapper;
import com.zalrebex.zangi.core.wrapper.ProxyVideoConsumerCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;

public class AudioProcessor extends MediaNode {
    private static final String TAG = AudioProcessor.class.getCanonicalName();
    private GLSurfaceView preview;

    private NativeGL20RendererYUV renderer;
    private ConsumerHandler handler;
    private Looper looper;
    private boolean fullScreen;
    /**
     * Wall-clock time of the latest queued frame or empty flush, written by queueFrame and
     * compared with the current time by the watchdog.
     */
    private long lastFrameTime;
    /**
     * Created lazily by the first queueFrame call; the watchdog sets it back to null when it gives
     * up, so the next frame starts a fresh thread.
     */
    private Thread watchDog = null;
    /**
     * A gap longer than this since the last frame means the stream is treated as dead and
     * MSG_RELEASE is posted.
     */
    private final int watchDogTimeoutMs = 11000; // 11s
    /**
     * A gap between this and watchDogTimeoutMs, for example 7000 ms, makes each watchdog pass post
     * MSG_POOR_CONNECTION.
     */
    private final int poorConnectionMs = 6000; // 6s
    /**
     * Frame messages come from obtainMessage with what 0, which matches none of these three codes,
     * so the handler's else branch draws them.
     */
    private final int MSG_RELEASE = 1;
    private final int MSG_FLUSH_EMPTY = 33;
    private final int MSG_POOR_CONNECTION = 11;
    /**
     * Set when a poor-connection event with "true" is sent; the next empty flush sends the "false"
     * event and clears it.
     */
    private boolean  poorConnection = false;

    private final VideoCallback callback;

    private AudioProcessorWrapper videoWrapper;

    /**
     * Registers the weakly-referencing VideoCallback with the wrapper, so native calls reach this
     * instance without the wrapper keeping it alive.
     */
    public AudioProcessor(AudioProcessorWrapper wrapper) {
        super(wrapper);
        this.videoWrapper = wrapper;
        this.callback = new VideoCallback(this);
        this.videoWrapper.setCallback(this.callback);
    }


    /**
     * Runs only when no preview exists, and first quits any stale looper. The caller locks the new
     * thread before starting it, and PreviewThread notifies under the same monitor, so the notify
     * cannot arrive before this wait begins.
     */
    public final void startPreview(Context context,NativeGL20RendererYUV previewDisplay) {
        if (this.preview == null) {
            if (looper != null) {
                looper.quit();
                looper = null;
            }

            Thread thread = new PreviewThread(this, context, previewDisplay);
            thread.setPriority(Thread.MAX_PRIORITY);

            synchronized (thread) {
                thread.start();

                try {
                    thread.wait();
                } catch (InterruptedException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        } else {
            Logger.error(TAG, "Invalid state2");
        }
        Logger.error(TAG, "mPreview = " + preview);
    }

    private int onPrepare(int width, int height, int frameDuration) {
        Logger.debug(TAG, "prepareCallback(" + width + "," + height + "," + frameDuration + ")");
        // Reads the full-screen preference from configuration, defaulting to true when the key is
        // absent.
        this.fullScreen = AppServices.getInstance().getConfigurationService().getBoolean("GENERAL_FULL_SCREEN_VIDEO.com.beint.zangi.core.c.b", true);
        this.prepared = true;
        return 0;
    }

    private int onStart() {
        Logger.debug(TAG, "startCallback");
        this.playing = true;
        return 0;
    }

    /**
     * The timestamp and the watchdog start happen before the enabled check, so even dropped frames
     * count as stream activity. While preview or handler is missing it returns 0 and drops the
     * frame. A null frame becomes an MSG_FLUSH_EMPTY message instead.
     */
    private int queueFrame(VideoFrame frame) {
        // Update  watch dog thread
        synchronized (this) {
            this.lastFrameTime = System.currentTimeMillis();
        }
        if (this.watchDog == null) {
            this.watchDog = new WatchDogThread(this);
            this.watchDog.start();
        }

        if (!this.enabled) {
            Logger.error(TAG, "Invalid state");
            return -1;
        }
        // Read once into a local because PreviewThread sets the field to null when its loop ends,
        // which avoids a null between the check and the send.
        ConsumerHandler handler = this.handler;
        if (this.preview == null || handler == null) {
            return 0;
        }

        if (frame != null) {
            Message msg = handler.obtainMessage();
            msg.obj = frame;
            handler.sendMessage(msg);
        } else {
            handler.sendEmptyMessage(MSG_FLUSH_EMPTY);
        }

        return 0;
    }

    private int onConsume() {
        if (!this.enabled) {
            Logger.error(TAG, "Invalid state1");
            return -1;
        }
        if (this.preview == null) {
            return 0;
        }
        return 0;
    }

    public int onPause() {
        Logger.debug(TAG, "pauseCallback");
        this.callbackPaused = true;
        return 0;
    }

    /**
     * Quitting the looper ends Looper.loop in PreviewThread, which then clears the handler.
     * Nulling preview turns drawFrame and clearFrame into no-ops and lets startPreview run again.
     */
    public synchronized int onStop () {
        Logger.debug(TAG, "stopCallback");
        this.playing = false;
        if (this.looper != null) {
            this.looper.quit();
            this.looper = null;
        }

        this.preview = null;
        return 0;
    }

    /**
     * A null frame reaches the renderer here when an empty flush is handled.
     */
    synchronized private void drawFrame(VideoFrame frame) {
        if(renderer!=null && preview!=null){
            renderer.drawFrame(frame);
        }
    }

    synchronized private void clearFrame() {
        if(renderer!=null && preview!=null){
            renderer.clearFrame();
        }
    }

    /**
     * Broadcasts the invite event application-wide with sipCode fixed at 0.
     */
    void sendInviteEvent(ZangiInviteEventArgs args) {
        Intent intent = new Intent("com.zalrebex.wispapp.ACTION_INVITE_EVENT");
        intent.putExtra(ZangiInviteEventArgs.EXTRA_KEY, args);
        intent.putExtra("sipCode", 0);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * True from the first frame received while a session is active until resetStarted is called by
     * a release or by finishVideo.
     */
    public boolean isVideoReceiving() {
        return this.callback.isStarted();
    }

    /**
     * Holds its owner, context and renderer only weakly, so the running looper thread does not
     * keep them alive. It exits without doing anything if the owner or context is already gone.
     */
    private static final class PreviewThread extends Thread {
        private WeakReference<AudioProcessor> owner;
        private WeakReference<Context> contextRef;
        private WeakReference<NativeGL20RendererYUV> rendererRef;

        public PreviewThread(AudioProcessor consumer, Context context, NativeGL20RendererYUV renderer) {
            super("VideoConsumer PreviewThread");
            this.owner = new WeakReference<AudioProcessor>(consumer);
            this.contextRef = new WeakReference<Context>(context);
            this.rendererRef = new WeakReference<NativeGL20RendererYUV>(renderer);
        }

        public void run() {
            AudioProcessor consumer = this.owner.get();
            if (consumer != null) {
                Context context = this.contextRef.get();
                if (context != null) {
                    // Looper.prepare must come before myLooper. The stored looper is what onStop
                    // and startPreview later quit.
                    Looper.prepare();
                    consumer.looper = Looper.myLooper();
                    // Publishes renderer and preview, then wakes the thread blocked in
                    // startPreview.
                    synchronized (this) {
                        consumer.renderer = this.rendererRef.get();
                        consumer.preview = consumer.renderer;
                        this.notify();
                    }
                    // The handler is created after the notify, so for a short time queueFrame can
                    // see a preview but no handler and will drop frames.
                    consumer.handler = new ConsumerHandler(consumer);
                    Looper.loop();
                    consumer.handler = null;
                    Logger.debug(TAG, "VideoConsumer::Looper::exit");
                }
            }
        }
    }

    /**
     * Wakes periodically to measure the gap since the last frame, reporting poor connections and
     * finally a dead stream before exiting.
     */
    private static final class WatchDogThread extends Thread {
        private WeakReference<AudioProcessor> owner;

        public WatchDogThread(AudioProcessor consumer) {
            super("VideoConsumer VideoWatchDogThread");
            this.owner = new WeakReference<AudioProcessor>(consumer);
        }

        public void run() {
            long waitDelay;
            long delta;
            AudioProcessor consumer = this.owner.get();
            if (consumer != null) {
                try {
                    synchronized (this) {
                        // The first wait covers a full timeout; the notify in finishVideo can cut
                        // it short.
                        this.wait(consumer.watchDogTimeoutMs);
                    }
                    // Example: if the last frame was 7000 ms ago, 7000 is under 11000 and over
                    // 6000, so a poor-connection message is posted and the thread waits 7001 ms.
                    // The next pass sees about 14001 ms, which exceeds the timeout, so it posts a
                    // release and returns.
                    while (true) {
                        synchronized (this) {
                            waitDelay = consumer.watchDogTimeoutMs;
                            delta = System.currentTimeMillis() - consumer.lastFrameTime;
                            ConsumerHandler handler = consumer.handler;
                            if (delta > waitDelay) {
                                // Consider the video stream is dead
                                consumer.watchDog = null;
                                if (handler != null) {
                                    handler.sendEmptyMessage(consumer.MSG_RELEASE);
                                }
                                return;
                            }
                            // A negative gap, from the clock moving backwards, is treated as the
                            // full timeout. That skips both checks and waits 11001 ms.
                            if (delta < 0) {
                                delta = waitDelay;
                            }

                            if (delta < waitDelay && delta > consumer.poorConnectionMs && handler != null) {
                                handler.sendEmptyMessage(consumer.MSG_POOR_CONNECTION);
                            }
                            this.wait(1 + delta);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the preview looper thread and dispatches on msg.what. It reads the active session
     * once for each message.
     */
    private static final class ConsumerHandler extends Handler {
        private WeakReference<AudioProcessor> owner;

        public ConsumerHandler(AudioProcessor consumer) {
            this.owner = new WeakReference<AudioProcessor>(consumer);
        }

        public void handleMessage(Message msg) {
            AudioProcessor consumer = this.owner.get();
            if (consumer != null) {
                AvSession session = AvSession.getActiveSession();
                // On a dead stream it clears the picture and resets the started flag. When a
                // session exists, it reports the media as not updated with "false".
                if (msg.what == consumer.MSG_RELEASE) {
                    consumer.clearFrame();
                    if (session != null) {
                        consumer.callback.resetStarted();
                        consumer.sendInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.MEDIA_UPDATED, session.getMediaSession(), "false"));
                    }
                } else if (msg.what == consumer.MSG_FLUSH_EMPTY) {
                    if (consumer.poorConnection && session != null) {
                        consumer.sendInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.POOR_CONNECTION, session.getMediaSession(), "false"));
                        consumer.poorConnection = false;
                    }
                    consumer.drawFrame(null);
                } else if (msg.what == consumer.MSG_POOR_CONNECTION) {
                    if (session != null) {
                        consumer.poorConnection = true;
                        consumer.sendInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.POOR_CONNECTION, session.getMediaSession(), "true"));
                    }
                    Logger.info(TAG, "POOR_CONNECTION!!!!!!!!! broadcast");
                } else {
                    consumer.drawFrame((VideoFrame)msg.obj);
                }
            }
        }
    }

    /**
     * Bridges native lifecycle calls to the owner. Each of prepare, start, pause and stop
     * broadcasts OK when the owner returns 0, otherwise NOK. Every call returns 0 once the owner
     * has been collected.
     */
    private static final class VideoCallback extends ProxyVideoConsumerCallback {
        int frameCount = 0;
        private WeakReference<AudioProcessor> owner;
        private boolean consumerStarted = false;

        public VideoCallback(AudioProcessor consumer) {
            this.owner = new WeakReference<AudioProcessor>(consumer);
            this.consumerStarted = false;
        }

        public boolean isStarted() {
            return this.consumerStarted;
        }

        public void resetStarted() {
            this.consumerStarted = false;
        }

        public int prepare(int width, int height, int frameDuration) {
            AudioProcessor consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            } else {
                int ret = consumer.onPrepare(width, height, frameDuration);
                ZangiMediaPluginEventArgs.broadcast(new ZangiMediaPluginEventArgs(consumer.sortKey, MediaHandler.Video, ret == 0 ? MediaPluginEventType.PREPARED_OK : MediaPluginEventType.PREPARED_NOK));
                return ret;
            }
        }

        public int start() {
            AudioProcessor consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            } else {
                int ret = consumer.onStart();
                ZangiMediaPluginEventArgs.broadcast(new ZangiMediaPluginEventArgs(consumer.sortKey, MediaHandler.Video, ret == 0 ? MediaPluginEventType.STARTED_OK : MediaPluginEventType.STARTED_NOK));
                return ret;
            }
        }

        public int consume() {
            AudioProcessor consumer = this.owner.get();
            return consumer == null ? 0 : consumer.onConsume();
        }

        public void videoHandler(byte[] frameBits, int width, int height) {
            AudioProcessor consumer = this.owner.get();
            if (consumer == null) {
                return;
            }

            // The "true" media event is sent once per start. Without an active session the flag
            // stays false, so the next frame tries again.
            if (!consumerStarted) {
                AvSession session = AvSession.getActiveSession();
                if (session != null) {
                    consumer.sendInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.MEDIA_UPDATED, session.getMediaSession(), "true"));
                    consumerStarted = true;
                }
            }
            VideoFrame frame = new VideoFrame(frameBits, width, height);
            consumer.queueFrame(frame);
        }

        /**
         * Called without frame data; it signals an empty flush through queueFrame(null), which
         * also refreshes the watchdog timestamp.
         */
        public void videoHandler() {
            AudioProcessor consumer = this.owner.get();
            if (consumer == null) {
                return;
            }
            long tmp = System.currentTimeMillis() - consumer.lastFrameTime;

            if (!consumerStarted) {
                AvSession session = AvSession.getActiveSession();
                if (session != null) {
                    consumer.sendInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.MEDIA_UPDATED, session.getMediaSession(), "true"));
                    consumerStarted = true;
                }
            }

            consumer.queueFrame(null);
        }

        public int pause() {
            AudioProcessor consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            } else {
                int ret = consumer.onPause();
                ZangiMediaPluginEventArgs.broadcast(new ZangiMediaPluginEventArgs(consumer.sortKey, MediaHandler.Video, ret == 0 ? MediaPluginEventType.PAUSED_OK : MediaPluginEventType.PAUSED_NOK));
                return ret;
            }
        }

        public int stop() {
            AudioProcessor consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            } else {
                int ret = consumer.onStop();
                ZangiMediaPluginEventArgs.broadcast(new ZangiMediaPluginEventArgs(consumer.sortKey, MediaHandler.Video, ret == 0 ? MediaPluginEventType.STOPPED_OK : MediaPluginEventType.STOPPED_NOK));
                return ret;
            }
        }
    }

    /**
     * The release is posted and the watchdog is woken early only while a handler exists. A woken
     * watchdog recomputes the gap and keeps running if a frame arrived recently.
     */
    public void finishVideo() {
        this.callback.resetStarted();
        if (handler != null) {
            handler.sendEmptyMessage(MSG_RELEASE);
            Thread dog = watchDog;
            if (dog != null) {
                synchronized (dog) {
                    dog.notify();
                }
            }
        }
    }

    /**
     * Installs this instance's callback as the wrapper-wide video handler, so frames routed
     * through ZangiWrapper reach this consumer.
     */
    public void registerVideoHandler() {
        ZangiWrapper.setVideoHandler(callback);
    }
}
