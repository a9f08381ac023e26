/*
 * Keeps one process-wide android.hardware.Camera in static state and opens it on a dedicated
 * HandlerThread. openCameraOnThread posts openCamera to that thread's looper and blocks the caller
 * until it has run, then returns the shared camera. openCamera releases any previous camera and
 * opens the front camera or the default one. It then sets an NV21 preview with a fixed 24 fps
 * range, or a recording hint when that range is missing, binds the SurfaceTexture and installs the
 * preview callback. The arguments it receives are saved so restartCamera can reopen with another
 * facing. Several Camera methods are found by reflection at class load, depending on the SDK
 * level.
 */
package com.zalrebex.zangi.core.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Camera manager
 *
 */
public class CameraManager {
    private static final String TAG = CameraManager.class.getCanonicalName();
    /**
     * The single shared camera; null until an open succeeds and after releaseCamera.
     */
    private static Camera camera;
    /**
     * Defaults until the first openCamera overwrites them with its arguments; restartCamera
     * reopens with the saved values.
     */
    private static int frameRate = 15;
    private static int previewWidth = 352;
    private static int previewHeight = 288;
    private static SurfaceHolder surfaceHolder = null;
    private static SurfaceTexture surfaceTexture = null;
    private static Camera.PreviewCallback previewCallback = null;

    private static Method addCallbackBufferMethod = null;
    private static Method setDisplayOrientationMethod = null;
    private static Method setPreviewCallbackWithBufferMethod = null;
    private static boolean paused = false;
    /**
     * Read once when the class loads, default true. enableFrontFacingCamera and restartCamera
     * change it for later opens.
     */
    private static boolean useFrontFacingCamera = AppServices.getInstance().getConfigurationService().getBoolean("GENERAL_USE_FFC.com.beint.zangi.core.c.b", true);


    static {
        // Each Method stays null when the SDK level is below its threshold or the lookup throws,
        // and most helpers below branch on that null.
        if (ZangiApplication.getSDKVersion() >= 7) {
            try {
                addCallbackBufferMethod = android.hardware.Camera.class.getMethod(
                        "addCallbackBuffer", byte[].class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }

        if (ZangiApplication.getSDKVersion() >= 7) {
            try {
                setPreviewCallbackWithBufferMethod = android.hardware.Camera.class.getMethod(
                        "setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }

        if (ZangiApplication.getSDKVersion() >= 8) {
            try {
                setDisplayOrientationMethod = android.hardware.Camera.class.getMethod(
                        "setDisplayOrientation", int.class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Only stored here; each successful openCamera clears it.
     */
    public static void setPaused(boolean paused) {
        CameraManager.paused = paused;
    }

    public static Camera getCamera() {
        return CameraManager.camera;
    }

    //HandlerThread on which the camera is opened
    private static CameraHandlerThread handlerThread = null;

    public static Camera openCameraOnThread(int frameRate, int previewWidth,
                                            int previewHeight, SurfaceTexture surfaceTexture,
                                            Camera.PreviewCallback previewCallback) {
        // Created on first use and reused until stopHandlerThread quits it.
        if (handlerThread == null) {
            handlerThread = new CameraHandlerThread();
        }
        // postOpenCamera waits on this monitor, and the posted task's signal() needs the same
        // monitor, so signal can't run before the caller's wait releases it and the notify is
        // never lost.
        synchronized (handlerThread) {
            handlerThread.postOpenCamera(frameRate, previewWidth, previewHeight, surfaceTexture, previewCallback);
        }
        // Null when openCamera failed.
        return CameraManager.camera;
    }

    public static Camera openCamera(int frameRate, int previewWidth, int previewHeight, SurfaceTexture surface, Camera.PreviewCallback previewCallback) {
        Logger.info(TAG, "PING-PONG openCamera2()");
        try {
            if (CameraManager.camera != null) {
                Logger.info(TAG, "PING-PONG openCamera2() release()");
                // openCamera itself releases any earlier camera, so callers need not release
                // first.
                CameraManager.releaseCamera();
            }
            Logger.info(TAG, "PING-PONG openCamera() not null");

            // Camera.open() gives the first back-facing camera. If openFrontCamera returns null,
            // getParameters throws and the catch below leaves camera null.
            if (useFrontFacingCamera) {
                CameraManager.camera = openFrontCamera();
            } else {
                CameraManager.camera = android.hardware.Camera.open();
            }

            CameraManager.frameRate = frameRate;
            CameraManager.previewWidth = previewWidth;
            CameraManager.previewHeight = previewHeight;
            CameraManager.surfaceHolder = null;
            CameraManager.surfaceTexture = surface;
            CameraManager.previewCallback = previewCallback;
            //camera settings
            Camera.Parameters parameters = camera.getParameters();
            // NV21 is the byte layout the preview callback receives.
            parameters.setPreviewFormat(ImageFormat.NV21);
            //try to set preview framerate
            boolean success = false;
            // Preview fps ranges are scaled by 1000, so 24000 is 24 fps; only a fixed range, with
            // minimum equal to maximum, is chosen.
            for (int[] fr : parameters.getSupportedPreviewFpsRange()) {
                if (fr[0] == 24000 && fr[0] == fr[1]) {
                    parameters.setPreviewFpsRange(24000, 24000);
                    success = true;
                }
            }
            if (!success) {
                // Without a fixed 24 fps range, the recording hint is set instead.
                parameters.setRecordingHint(true);
            }
            try {
                // A rejected parameter set is only logged, and the camera opens with the driver's
                // current parameters.
                camera.setParameters(parameters);
            } catch (Exception e) {
                Logger.info(TAG, e.toString());
            }
            //set preview display
            CameraManager.camera.setPreviewTexture(surfaceTexture);
            // Installs the preview callback on the new camera through the shared camera field.
            CameraManager.initializeCallbacks(CameraManager.previewCallback);
            CameraManager.paused = false;

        } catch (Exception e) {
            // Any failure releases whatever was opened; camera is then null and the method returns
            // null.
            CameraManager.releaseCamera();
            Logger.error(TAG, e.toString());
        }

        return CameraManager.camera;
    }

    public static void releaseCamera() {
        Logger.info(TAG, "releaseCamera()");
        Logger.info(TAG, "PING-PONG releaseCamera()");
        if (CameraManager.camera != null) {
            synchronized (CameraManager.camera) {
                // Checked again inside the lock in case another thread released the camera
                // meanwhile.
                if (CameraManager.camera != null) {
                    Logger.info(TAG, "releaseCamera()");
                    Logger.info(TAG, "PING-PONG releaseCamera() not null");
                    // Preview is stopped and the callback removed before release, so no frame is
                    // delivered to a released camera.
                    CameraManager.camera.stopPreview();
                    CameraManager.clearPreviewCallback();
                    CameraManager.camera.release();
                    CameraManager.camera = null;
                }
            }
        }
    }

    //stop the camera thread
    protected static void stopHandlerThread() {
        if (handlerThread != null) {
            synchronized (handlerThread) {
                if (handlerThread != null) {
                    // HandlerThread.quit ends the looper without running pending posts; the next
                    // openCameraOnThread creates a new thread.
                    handlerThread.quit();
                    handlerThread = null;
                }
            }
        }
    }

    public static void setDisplayOrientation(Camera camera, int degrees) {
        // Does nothing when the method was not found for this SDK level.
        if (camera != null && CameraManager.setDisplayOrientationMethod != null) {
            try {
                CameraManager.setDisplayOrientationMethod.invoke(camera, degrees);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    public static void addCallbackBuffer(Camera camera, byte[] buffer) {
        try {
            // If the lookup failed, invoke throws and the catch only logs it;
            // isAddCallbackBufferSupported reports whether the lookup succeeded.
            CameraManager.addCallbackBufferMethod.invoke(camera, buffer);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    public static boolean isAddCallbackBufferSupported() {
        return CameraManager.addCallbackBufferMethod != null;
    }


    public static boolean isUseFrontFacingCamera() {
        return useFrontFacingCamera;
    }

    public static void enableFrontFacingCamera() {
        CameraManager.useFrontFacingCamera = true;
    }

    public static Camera restartCamera(boolean front) {
        // Only acts when a camera is open: it records the facing, releases, then reopens on the
        // camera thread with the saved size, rate, texture and callback.
        if (CameraManager.camera != null) {
            CameraManager.useFrontFacingCamera = front;
            CameraManager.releaseCamera();
            CameraManager.openCameraOnThread(CameraManager.frameRate, CameraManager.previewWidth, CameraManager.previewHeight, CameraManager.surfaceTexture, CameraManager.previewCallback);
        }
        return CameraManager.camera;
    }

    public static void initializeCallbacks(Camera.PreviewCallback previewCallback) {
        Logger.info(TAG, "PING-PONG initializeCallbacks()");
        CameraManager.initializeCallbacksOn(previewCallback, CameraManager.camera);
    }

    private static void initializeCallbacksOn(Camera.PreviewCallback previewCallback, Camera camera) {
        Logger.info(TAG, "PING-PONG initializeCallbacks()");
        if (camera != null) {
            Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null");
            // With setPreviewCallbackWithBuffer, frames are delivered only into buffers queued
            // with addCallbackBuffer; otherwise setPreviewCallback allocates a buffer per frame.
            if (CameraManager.setPreviewCallbackWithBufferMethod != null) {
                try {
                    Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallbackWithBufferMethod != null");
                    CameraManager.setPreviewCallbackWithBufferMethod.invoke(camera, previewCallback);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            } else {
                Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallback != null");
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    private static void clearPreviewCallback() {
        clearCallbacks(camera);
    }

    private static void clearCallbacks(Camera camera) {
        if (camera != null) {
            if (CameraManager.setPreviewCallbackWithBufferMethod != null) {
                try {
                    // The cast passes one null argument; a bare null would be taken as a null
                    // varargs array and fail the argument-count check.
                    CameraManager.setPreviewCallbackWithBufferMethod.invoke(camera, (Object) null);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            } else {
                camera.setPreviewCallback(null);
            }
        }
    }

    public static int getNumberOfCameras() {
        // Below SDK 9, or when the reflective call fails, one camera is assumed.
        if (ZangiApplication.getSDKVersion() >= 9) {
            try {
                Method m = Camera.class.getDeclaredMethod("getNumberOfCameras");
                if (m != null) {
                    return (Integer) m.invoke(null);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
        return 1;
    }

    /**
     * Find and open the front facing camera.
     */
    private static Camera openFrontCamera() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Camera cam = null;
        // One CameraInfo is reused; getCameraInfo overwrites it on each pass.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // Returns the first front-facing camera that opens, or null when there is none or every
        // open failed.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(i);
                    break;
                } catch (RuntimeException e) {
                    Logger.error(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }

    /**
     * Camera handler thread class.
     */
    private static class CameraHandlerThread extends HandlerThread {
        Handler handler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // The thread must be started first, because getLooper blocks until the looper exists;
            // the handler then runs posts on this thread.
            start();
            setPriority(Thread.MAX_PRIORITY);

            handler = new Handler(getLooper());
        }

        /**
         * notify requires the monitor, which the synchronized modifier takes.
         */
        synchronized void signal() {
            notify();
        }

        void postOpenCamera(final int frameRate, final int previewWidth, final int previewHeight, final SurfaceTexture surface, final Camera.PreviewCallback previewCallback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CameraManager.openCamera(frameRate, previewWidth, previewHeight, surface, previewCallback);
                    signal();
                }
            });

            try {
                // The caller must hold this object's monitor, as openCameraOnThread does. An
                // interrupt only logs and returns, possibly before the camera has opened.
                wait();
            } catch (InterruptedException e) {
                Logger.info(TAG, "wait was interrupted");
            }
        }
    }
}
