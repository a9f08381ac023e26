/*
 * Hosts the camera preview on a SurfaceView for CameraFragment. The constructor applies focus,
 * frame-rate and format parameters, rotates the display by 90 degrees and registers itself as the
 * holder's callback. surfaceChanged runs when the surface gets its size. It stops the preview,
 * reapplies the parameters with a preview size picked by getOptimalPreviewSize, binds the holder,
 * posts startPreview and installs the fragment's frame callback. surfaceDestroyed only stops the
 * preview; releasing the camera is left to the fragment.
 */
package com.zalrebex.wispapp.screens.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrebex.zangi.core.util.Logger;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Uses CameraFragment's name, so this class logs under the same tag as the fragment.
     */
    private static String TAG = CameraFragment.class.getCanonicalName();

    private SurfaceHolder holder;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private CameraPreviewListener surfaceCallback;

    private int previewFormat;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, int previewFormat, CameraPreviewListener surfaceCallback) {
        super(context);

        this.previewCallback = previewCallback;

        this.camera = camera;
        this.previewFormat = previewFormat;
        this.surfaceCallback = surfaceCallback;

        setCameraParams(previewFormat);
        // Rotation affects only the on-screen preview, not the byte order of frames passed to the
        // preview callback.
        camera.setDisplayOrientation(90);

        // Install a SurfaceHolder.Callback so we get notified when the

        // underlying surface is created and destroyed.

        holder = getHolder();

        holder.addCallback(this);

        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    public interface CameraPreviewListener {
        void onPreviewStarted();
        void onSurfaceCreated();
    }


    public void surfaceCreated(SurfaceHolder holder) {

        // The Surface has been created, notify the listener.

        surfaceCallback.onSurfaceCreated();
    }


    public void surfaceDestroyed(SurfaceHolder holder) {

        try {

            camera.stopPreview();

        } catch (Exception e) {

        }

    }


    /**
     * The first stopPreview can throw when no preview is running yet; that is ignored.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Make sure to stop the preview before resizing or reformatting it.

        if (this.holder.getSurface() == null) {

            // preview surface does not exist

            return;

        }


        // stop preview before making changes

        try {

            camera.stopPreview();

        } catch (Exception e) {

        }


        // set preview size and make any resize, rotate or
        // reformatting changes here

        // start preview with new settings
        try {
            Camera.Parameters parameters = setCameraParams(previewFormat);

            int desiredWidth = w;
            int desiredHeight = h;

            // When getOptimalPreviewSize returns null, the next line throws. The catch below logs
            // it, and the preview is not started.
            Camera.Size optimalPreviewSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), desiredWidth, desiredHeight);
            parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

            camera.setParameters(parameters);

            camera.setPreviewDisplay(this.holder);

            // startPreview is posted to this view's queue and runs after surfaceChanged returns.
            // The frame callback and onPreviewStarted are therefore set up before the preview
            // actually begins, and an exception inside the Runnable is not covered by the
            // surrounding catch.
            post(new Runnable() {

                @Override

                public void run() {

                    camera.startPreview();

                }

            });

            camera.setPreviewCallback(previewCallback);

            surfaceCallback.onPreviewStarted();

        } catch (Exception e) {

            Log.d(TAG, "Error starting camera preview: " + e.getMessage());

        }

    }

    /**
     * Prefers continuous-picture focus, falls back to auto and otherwise keeps the device default.
     * The same Parameters object is returned so surfaceChanged can add the preview size and apply
     * it again.
     */
    private Camera.Parameters setCameraParams (int previewFormat) {
        // Set camera parameters here
        Camera.Parameters parameters = camera.getParameters();

        List<String> FocusModes = parameters.getSupportedFocusModes();

        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        int[] fpsRange = get30FpsIfAvailable(parameters);
        if (fpsRange != null){
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(previewFormat);

        camera.setParameters(parameters);

        return parameters;
    }

    /**
     * Android scales preview fps values by 1000, so 30000 means 30 fps. Returns the first range
     * where either bound equals 30000; for example, [15000,30000] wins if listed before
     * [30000,30000]. Returns null when none matches.
     */
    private int[] get30FpsIfAvailable (Camera.Parameters parameters) {

        List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();

        for (int[] fpsRange : supportedPreviewFpsRange){
            int lower = fpsRange[0];
            int upper = fpsRange[1];

            if (lower == 30000 || upper == 30000){
                return fpsRange;
            }
        }

        return null;
    }
    /**
     * targetRatio is always long side over short side, e.g. 1.778 for a 1080x1920 surface.
     * Non-square sizes within 0.1 of it are kept, and the one whose height is closest to h wins.
     * For h = 1920, 1920x1080 (diff 840) beats 1280x720 (diff 1200). The strict < keeps the
     * earlier size on ties. The fallback pass ignores ratio, so null comes back only for a null,
     * empty or all-square list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

        final double ASPECT_TOLERANCE = 0.1;

        double targetRatio = 0;
        if(w > h)
            targetRatio = (double) w / h;
        else
            targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            Logger.debug("Camera", "Checking size " + size.width + "w " + size.height + "h");
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (size.width == size.height) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff && size.width != size.height) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }
}
