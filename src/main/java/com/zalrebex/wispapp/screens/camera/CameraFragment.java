/*
 * Scans codes from the live camera preview and sends the decoded text as a login request. onStart
 * opens the camera and attaches a CameraPreview. The preview's frame callback copies frames into a
 * one-slot queue. A java.util.Timer takes whatever frame is waiting once a second and runs it
 * through ZXing's MultiFormatReader on the timer thread. A non-empty result stops the timer and
 * calls HttpServiceClient.qrLogin on that same thread, then posts to the main thread to go back or
 * show an error dialog. onStop detaches the frame callback, stops the timer and releases the
 * camera. A ScanOverlayView added after layout dims the screen around a rounded square scan
 * window.
 */
package com.zalrebex.wispapp.screens.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.zalrebex.zangi.core.util.StringUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Both CameraPreviewListener callbacks have empty bodies, so the fragment reacts only to frames,
 * not to surface or preview events.
 */
public class CameraFragment extends BaseActionFragment implements CameraPreview.CameraPreviewListener {

    private static String TAG = CameraFragment.class.getCanonicalName();
    private Camera camera;

    private int previewFormat;
    private FrameLayout previewContainer;
    private CameraPreview cameraPreview;

    /**
     * Capacity 1 means at most one frame waits. Frames arriving while it is occupied are dropped,
     * so the decoder sees at most one frame per timer tick.
     */
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>(1);
    private Timer frameTimer;

    RelativeLayout scanningLayout;
    RelativeLayout gotoTextLayout;

    /**
    * {@inheritDoc}
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.capture_camera_fragment, container, false);

        previewContainer = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        final RelativeLayout mainView = (RelativeLayout) rootView.findViewById(R.id.main_view);
        scanningLayout = (RelativeLayout) rootView.findViewById(R.id.scanning_layout);
        gotoTextLayout = (RelativeLayout) rootView.findViewById(R.id.goto_text);
        // The format is fixed to NV21, so decodeFrame always takes its PlanarYUVLuminanceSource
        // branch. The bitmap branch runs only for other formats.
        previewFormat = ImageFormat.NV21;

        // Each touch requests a one-shot autofocus with no completion callback. Returning false
        // leaves the event unconsumed.
        previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (camera != null) {
                    camera.autoFocus(null);
                }
                return false;
            }
        });

        // Posting defers the work until after the first layout pass, so getMeasuredHeight returns
        // the real header height rather than 0. Index 1 places the overlay above the child at
        // index 0 and below any later children.
        gotoTextLayout.post(new Runnable() {
            @Override
            public void run() {
                int transparentHeaderHeight = gotoTextLayout.getMeasuredHeight();

                mainView.addView(new ScanOverlayView(getContext(), rootView, transparentHeaderHeight), 1);
                mainView.invalidate();
            }
        });

        return rootView;
    }

    /**
     * Posted to the main handler because decodeFrame calls this from the timer thread, and views
     * must be changed on the UI thread.
     */
    private void showScanningLayout () {
        ZangiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (scanningLayout != null && scanningLayout.getVisibility() == View.GONE) {
                    scanningLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideScanningLayout () {
        ZangiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (scanningLayout != null && scanningLayout.getVisibility() == View.VISIBLE) {
                    scanningLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onPreviewStarted () {
    }

    @Override
    public void onSurfaceCreated () {
    }

    @Override
    public void onStart() {
        super.onStart();

        startCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCamera();
    }

    /**
     * If there is no camera feature or openCamera returns null, this returns early and leaves
     * camera, cameraPreview and the timer unset.
     */
    private void startCamera() {
        if (!hasCamera(getActivity())) {
            showToast("can't detect camera");
            return;
        }

        camera = openCamera();

        if (camera == null) {
            return;
        }

        cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, previewFormat, this);

        previewContainer.addView(cameraPreview);

        startTimer();

    }

    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The frame callback is cleared first so no further frames are queued, then the view is
     * removed and the timer stopped before release. If startCamera returned early, camera is null
     * and the first call throws; the empty catch lets onStop finish.
     */
    private void stopCamera() {
        try {
            camera.setPreviewCallback(null);
            cameraPreview.getHolder().removeCallback(cameraPreview);
            previewContainer.removeAllViews();

            stopTimer();

            camera.release();
            camera = null;

            Logger.info(TAG, "cameraReleased");
        } catch (Exception e) {
        }

    }

    /**
     * The lock guards timerRunning and frameTimer, which the UI thread changes in start/stopTimer
     * while the timer thread reads timerRunning through isTimerRunning.
     */
    private final Object lock = new Object();
    boolean timerRunning = false;

    private boolean isTimerRunning () {
        synchronized (lock){
            return this.timerRunning;
        }
    }
    /**
     * Timer.cancel stops future runs, but a run already in progress finishes. This is why the task
     * checks isTimerRunning again before decoding.
     */
    private void stopTimer () {
        synchronized (lock) {
            if (timerRunning) {
                frameTimer.cancel();
                frameTimer.purge();
                frameTimer = null;
                timerRunning = false;

                Logger.info(TAG, "Timer stopped");
            }
        }
    }

    private void startTimer() {
        synchronized (lock) {

            // Poll the frame queue once a second
            if (!timerRunning) {
                frameTimer = new Timer();
                // First run is after 1000 ms, then every 1000 ms. The catch keeps a
                // RuntimeException from escaping run, because an uncaught exception ends the
                // Timer's thread and no further frames would be decoded.
                frameTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {

                            // Try to get a frame from the queue
                            byte[] data = frameQueue.poll();

                            // The frame is still removed from the queue when the timer has just
                            // been stopped, but it is not decoded.
                            if (data != null && isTimerRunning()) {
                                Logger.info(TAG, "DATA FROM QUEUE AVAILABLE");
                                decodeFrame(data, previewFormat);
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            Logger.info(TAG, e.toString());
                        }
                    }

                }, 1000L, 1000L);

                timerRunning = true;

                Logger.info(TAG, "Timer started");
            }
        }
    }


    /**
     * Runs on the timer thread. Returns without decoding when the camera has already been
     * released.
     */
    private void decodeFrame (byte[] data, int previewFormat) {

        if (camera != null) {

            LuminanceSource source = null;

            if (previewFormat == ImageFormat.NV21) {
                int width = camera.getParameters().getPreviewSize().width;
                int height = camera.getParameters().getPreviewSize().height;

                // In NV21 the first width*height bytes are the Y plane. PlanarYUVLuminanceSource
                // reads them as luminance, cropped to the full frame from (0,0) and not mirrored.
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
                        height, false);
            } else {
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                try {
                    // Scales to a height of 512 while keeping the aspect ratio. For example,
                    // 1024x768 gives (1024/768)*512 = 682.67, truncated to a width of 682.
                    bmp = Bitmap.createScaledBitmap(bmp, (int) (((float) bmp.getWidth() / (float) bmp.getHeight()) * 512), 512, false);

                    if (bmp == null) {
                        return;
                    }

                    int width = bmp.getWidth();
                    int height = bmp.getHeight();
                    int[] pixels = new int[width * height];

                    bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                    source = new RGBLuminanceSource(width, height, pixels);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }


            if (source == null) {
                Logger.error(TAG, "Couldnt decode LuminanceSource");
            } else {

                // HybridBinarizer thresholds the luminance into black and white. decode throws
                // NotFoundException when a frame holds no readable code, which is logged, and the
                // next tick tries a new frame.
                HybridBinarizer binarizer = new HybridBinarizer(source);
                BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
                try {
                    // got a result
                    String text = new MultiFormatReader().decode(binaryBitmap).getText();
                    // handleScanResult blocks this thread on the network call. The queued show
                    // therefore runs on the UI thread while the request is in flight, and the hide
                    // is queued only after it returns.
                    showScanningLayout();
                    handleScanResult(text);
                    hideScanningLayout();
                    Logger.info(TAG, text);
                } catch (NotFoundException e) {
                    e.printStackTrace();
                    Logger.error(TAG, e.toString());
                }

            }
        }

    }

    /**
     * Called for each preview frame. The capacity check avoids allocating a copy when the slot is
     * full. The copy gives the queue its own array, separate from the one handed to this callback.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        /**

         * {@inheritDoc}

         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Logger.info(TAG, "onPreviewFrame");

            if (frameQueue.remainingCapacity() > 0){
                // Queue a copy of the frame data
                byte[] frameData = Arrays.copyOf(data, data.length);
                frameQueue.offer(frameData);
            }

        }

    };

    /**
     * Null or empty text is ignored. The timer is stopped first so no further frames are decoded
     * while the request is pending. An IOException leaves result null, which leads to the error
     * dialog. The getActivity check skips UI work if the fragment has been detached by the time
     * the post runs.
     */
    private void handleScanResult (String data) {
        if (!StringUtils.isEmptyString(data)) {
            stopTimer();

            final String userName = getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
            final String password = getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PrefKeys.NULL_KEY);

            ServiceResult<String> result = null;
            try {
                HttpServiceClient httpServiceClient = HttpServiceClient.getInstance();
                result = httpServiceClient.qrLogin(data, userName, password, false);

            } catch (IOException e) {
                e.printStackTrace();
            }
            final ServiceResult<String> serviceResult = result;

            ZangiApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        if (serviceResult != null && serviceResult.isOk()) {
                            goBack();
                        } else {
                            DialogUtils.showConfirmDialog(getActivity(), R.string.web_desk_qr_scan_err_title, R.string.web_desk_qr_scan_err_text, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goBack();
                                }
                            }, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns before logging when the picture data is null or zero-length.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            if (data == null || data.length == 0) {

                return;

            }
            Logger.info(TAG, "PICTURE TAKEN" + data.length);

            new Thread(new Runnable() {
                @Override
                public void run() {

                }
            }).start();
        }
    };

    /**
     * Camera.open() with no argument opens the first back-facing camera and returns null when
     * there is none. Any exception from it is swallowed, so startCamera sees null and returns
     * early in both cases.
     */
    public static Camera openCamera() {

        Camera ret = null;

        try {
            ret = Camera.open();
            Logger.info(TAG, "cameraOpened");
        } catch (Exception e) {

        }

        return ret;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Draws into an offscreen mask bitmap created in onSizeChanged, so onDraw depends on a size
     * having been assigned first. The rootView argument is not stored.
     */
    private class ScanOverlayView extends View {

        PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int height;
        int width;
        int topOffset;

        RectF frameRect;

        Bitmap maskBitmap;
        Canvas maskCanvas;

        public ScanOverlayView(Context context, View rootView, int topOffset) {
            super(context);

            this.topOffset = topOffset;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            height = h;
            width = w;

            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);

            // Example: with width 1080, height 1920 and topOffset 200, scanWith is 720, top is
            // 1720/2 - 360 = 500 and left is 540 - 360 = 180. That gives the rect (180, 500, 900,
            // 1220).
            int scanWith = width * 2/3; // 2/3 of the view width
            int top = (height - topOffset)/2 - scanWith/2;
            int left = width/2 - scanWith/2;

            frameRect = new RectF(left, top, left + scanWith, top + scanWith);
        }

        @Override
        public void onDraw(Canvas canvas) {

            float corner = DisplayUtils.dpToPx(5);

            // Erasing to transparent each draw stops earlier frames from accumulating. The mask is
            // then filled with black at alpha 0x77. CLEAR paints the rounded frame fully
            // transparent so the preview shows through, and a 2dp white stroke at alpha 0x88
            // outlines it. The corner radius is 5dp.
            maskBitmap.eraseColor(0);
            paint.setColor(0x77000000);
            paint.setStyle(Paint.Style.FILL);
            maskCanvas.drawPaint(paint);

            // Cut the scan frame out of the mask
            paint.setXfermode(clearMode);
            maskCanvas.drawRoundRect(frameRect, corner, corner, paint);
            // reset Xfermode
            paint.setXfermode(null);

            paint.setColor(0x88ffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.dpToPx(2));

            maskCanvas.drawRoundRect(frameRect, corner, corner, paint);
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            requestLayout();
        }
    }

}
