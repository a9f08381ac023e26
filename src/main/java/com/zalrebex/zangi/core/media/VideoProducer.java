package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.hardware.Camera;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;

import java.lang.ref.WeakReference;

/**
 * Video producer: camera preview frames (NV21) are sent to the native encoder while running and
 * not paused. The camera is opened by the preview view once its surface exists.
 */
public class VideoProducer extends MediaNode {

    private static final String TAG = VideoProducer.class.getCanonicalName();
    private final VideoProducerWrapper wrapper;
    private MyProxyVideoProducerPreview preview;
    private boolean paused;
    private int rotation;
    ProducerReset resetTask;
    int frameRate = 15;
    int width = 352;
    int height = 288;

    final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data != null && playing && !paused) {
                wrapper.sendVideo(data, data.length, width, height, rotation);
            }
            // With buffered callbacks the buffer must be handed back for the next frame.
            if (data != null && CameraManager.isAddCallbackBufferSupported()) {
                CameraManager.addCallbackBuffer(camera, data);
            }
        }
    };

    public VideoProducer(VideoProducerWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Rotation in degrees sent with each frame.
     */
    public int setRotation(int rotation) {
        this.rotation = rotation;
        return rotation;
    }

    public void setPreview(MyProxyVideoProducerPreview preview, Context context) {
        this.preview = preview;
        preview.setMyProducer(this);
    }

    /**
     * Opens the camera at once when the preview surface already exists. Otherwise the preview
     * opens it when its surface becomes available.
     */
    public void startPreview() {
        if (preview != null && preview.isAvailable()) {
            attachCamera(CameraManager.openCameraOnThread(frameRate, width, height, preview.getSurfaceTexture(), previewCallback));
        }
    }

    /**
     * Takes the frame size from the camera, hands it a frame buffer and starts its preview. A null
     * camera (failed open) is ignored.
     */
    void attachCamera(Camera camera) {
        if (camera == null) {
            Logger.error(TAG, "attachCamera() no camera");
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
        if (CameraManager.isAddCallbackBufferSupported()) {
            // NV21 takes 12 bits per pixel.
            CameraManager.addCallbackBuffer(camera, new byte[width * height * 3 / 2]);
        }
        camera.startPreview();
    }

    public void start() {
        playing = true;
        wrapper.start();
    }

    public void stop() {
        playing = false;
        wrapper.stop();
        CameraManager.releaseCamera();
    }

    /**
     * Queued when the preview surface is destroyed while sending, and run before the camera is
     * opened on the new surface: the old camera is released.
     */
    static class ProducerReset {
        private final WeakReference<VideoProducer> owner;

        ProducerReset(VideoProducer producer) {
            owner = new WeakReference<VideoProducer>(producer);
        }

        void execute() {
            if (owner.get() != null) {
                CameraManager.releaseCamera();
            }
        }
    }
}
