package com.zalrebex.wispapp.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.wispapp.util.DisplayUtils;

/**
 * The press-and-hold record button. While recording a ring around it turns once a minute; sliding
 * the finger off the button cancels the recording, which isRecord then reports until the next
 * press.
 */
public class ProgressRecorder extends View {
    private static final long RING_MILLIS = 60 * 1000;
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private boolean recording;
    private boolean cancelled;
    private long startTime;
    private float touchX;
    private float touchY;

    public ProgressRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(DisplayUtils.dpToPx(96));
        buttonPaint.setColor(0xFF1976D2);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DisplayUtils.dpToPx(4));
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setTouchListener(OnTouchListener listener) {
        setOnTouchListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The position is kept before the touch listener runs, for moveStateDrawing.
        touchX = event.getX();
        touchY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelled = false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * False once the finger has left the button during this press.
     */
    public boolean isRecord() {
        return !cancelled;
    }

    public void startRecord() {
        recording = true;
        cancelled = false;
        startTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    public void stopRecord() {
        recording = false;
        invalidate();
    }

    /**
     * Called on finger moves: outside the button the recording counts as cancelled.
     */
    public void moveStateDrawing() {
        if (recording) {
            cancelled = cancelled || touchX < 0 || touchY < 0 || touchX > getWidth() || touchY > getHeight();
            invalidate();
        }
    }

    public void setButtonAlpha(int alpha) {
        buttonPaint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth() * 2;
        canvas.drawCircle(cx, cy, radius * 0.8f, buttonPaint);
        if (recording) {
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            ringPaint.setColor(cancelled ? 0xFFE53935 : 0xFF43A047);
            ringBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(ringBounds, -90, 360f * (elapsed % RING_MILLIS) / RING_MILLIS, false, ringPaint);
            postInvalidateOnAnimation();
        }
    }
}
