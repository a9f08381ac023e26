/*
 * Shows an image through a matrix that first fits it, centred, in the view. A pinch then zooms it
 * between that fitted size and four times it, and a one-finger drag moves it while zoomed. Both
 * gestures change the same matrix and the zoom field, and each change is followed by keepInBounds,
 * which shifts the image so no gap shows beside a side larger than the view and centres a side
 * that fits. The fit is redone when the drawable or the view size changes, and this resets zoom to
 * 1.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen image view that fits the image and can be zoomed (pinch, up to 4x) and moved while
 * zoomed.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted scale, kept between 1 and MAX_ZOOM by the clamp in onScale.
     */
    private float zoom = 1f;
    /**
     * Last pointer position, so a move translates by the distance since the previous event.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Matrix scale type is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the resulting zoom stays in range: at zoom 3 a raw factor of
                // 2 is cut to 4/3 (zoom 4), and at zoom 1.2 a factor of 0.5 is raised to 1/1.2
                // (zoom 1).
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                // Scaling about the focus point keeps the spot between the fingers in place.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit the view, centred, and resets the zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the width is 0, and some drawables report no intrinsic size; in those
        // cases nothing is fitted until a later call from onSizeChanged or setImageDrawable.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        zoom = 1f;
        // CENTER keeps the aspect ratio: a 2000x1000 image in a 1000x1000 view is scaled by 0.5 to
        // 1000x500 and placed 250 pixels down.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, including the ones that also drive panning.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // There is no pan at the fitted size or during a pinch, where finger movement
                // belongs to the scale.
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInBounds();
                }
                // Updated even when not panning, so the first pan after a pinch starts from the
                // current finger position instead of jumping.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // While zoomed the view keeps the gesture, so a pager around it does not swipe.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Moves the image back so it covers the view where it is larger than it, and centres it where
     * it is smaller.
     */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        // For a 1000-wide view, an image mapped from left 100 to right 1600 is wider than the view
        // and starts past 0, so dx = -100 pulls it to the edge; an image 750 wide starting at -50
        // fits, so dx = 125 + 50 = 175 centres it.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        // Applied even when both shifts are 0, so setImageMatrix also pushes any scale or pan made
        // just before the call.
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
