/*
 * Runs a TextureView whose surface lifecycle drives a weakly held VideoProducer. When the surface
 * becomes available, it runs any pending reset and opens the camera on the camera thread against
 * this surface, using the producer's frame rate, size and preview callback. It then attaches that
 * camera and notifies prevAvail. When the surface is destroyed while the producer plays, it queues
 * a ProducerReset for the next availability. A size change reattaches the current shared camera.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zalrebex.zangi.core.util.Logger;

import java.lang.ref.WeakReference;

public final class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = MyProxyVideoProducerPreview.class.getCanonicalName();
    /**
     * Weak so the view does not keep the producer alive; callbacks return early once it has been
     * collected.
     */
    private WeakReference<VideoProducer> myProducer;
    public PreviewAvailableListener prevAvail;

    public MyProxyVideoProducerPreview(VideoProducer producer, Context ctx) {
        super(ctx);
        myProducer = new WeakReference<VideoProducer>(producer);
        setSurfaceTextureListener(this);
    }

    /**
     * These constructors leave myProducer null, so setMyProducer must run before any surface
     * callback.
     */
    public MyProxyVideoProducerPreview(Context ctx) {
        super(ctx);
        setSurfaceTextureListener(this);
    }

    public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setMyProducer(VideoProducer producer) {
        myProducer = new WeakReference<VideoProducer>(producer);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        VideoProducer currentAppProxyVideoProducer = myProducer.get();
        Logger.debug(TAG, "PING-PONG surfaceCreated()");
        if (currentAppProxyVideoProducer == null) {
            Logger.debug(TAG, "PING-PONG surfaceCreated() currentAppProxyVideoProducer == null");
            return;
        }
        try {
            if (currentAppProxyVideoProducer.resetTask != null) {
                // The pending reset runs once, before the camera is reopened, and is then cleared.
                currentAppProxyVideoProducer.resetTask.execute();
                currentAppProxyVideoProducer.resetTask = null;
            }
            // Blocks until the camera thread has opened the camera; attachCamera receives null if
            // opening failed.
            currentAppProxyVideoProducer.attachCamera(
                    CameraManager.openCameraOnThread(
                            currentAppProxyVideoProducer.frameRate,
                            currentAppProxyVideoProducer.width,
                            currentAppProxyVideoProducer.height,
                            surface, currentAppProxyVideoProducer.previewCallback));
            // prevAvail must be set; a null listener throws here and the catch only logs it after
            // the camera is attached.
            prevAvail.onPreviewAvailable();
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.info(TAG, "Destroy Preview");
        Logger.info(TAG, "PING-PONG surfaceDestroyed()");
        VideoProducer currentProxyVideo = myProducer.get();
        if (currentProxyVideo != null && currentProxyVideo.playing) {
            // Only a playing producer gets a reset, queued for the next onSurfaceTextureAvailable.
            currentProxyVideo.resetTask = new VideoProducer.ProducerReset(currentProxyVideo);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug(TAG, "Surface Changed Callback");
        Logger.info(TAG, "PING-PONG surfaceChanged()");
        VideoProducer currentAppProxyVideoProducer = myProducer.get();
        if (currentAppProxyVideoProducer == null) {
            Logger.debug(TAG, "PING-PONG surfaceChanged() currentAppProxyVideoProducer");
            return;
        }
        try {
            // Reuses the already open shared camera instead of reopening; nothing happens when
            // none is open.
            Camera camera = CameraManager.getCamera();
            Logger.info(TAG, "PING-PONG surfaceChanged() getCamera()");
            if (camera != null) {
                Logger.info(TAG, "PING-PONG surfaceChanged() getCamera() camera != null");
                currentAppProxyVideoProducer.attachCamera(camera);
                Logger.info(TAG, "PING-PONG surfaceChanged() getCamera() startCameraPreview");
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
