package com.zalrebex.wispapp;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.common.BitMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * The phone's back camera (Robolectric's shows nothing): while it previews, what is held in front
 * of it comes to the preview callback as NV21 frames of the preview size.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static PhoneCamera opened;

    @Implementation
    protected static Camera open() {
        Camera camera = ShadowCamera.open(0);
        opened = Shadow.extract(camera);
        return camera;
    }

    /** Holds the picture (dark where set), centred, in front of the camera open last: one frame of it. */
    static void show(BitMatrix picture) {
        if (opened == null || opened.isReleased() || !opened.isPreviewing()) {
            return;
        }
        Camera.Size size = opened.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (size.width - picture.getWidth()) / 2;
        int top = (size.height - picture.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int px = x - left;
                int py = y - top;
                boolean dark = px >= 0 && py >= 0 && px < picture.getWidth() && py < picture.getHeight() && picture.get(px, py);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        opened.invokePreviewCallback(frame);
    }

    /** A surface view's surface (which Robolectric's holder lacks), made once the view is in a window. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        @Implementation
        protected void onAttachedToWindow() {
            view.post(() -> {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            });
        }
    }
}
