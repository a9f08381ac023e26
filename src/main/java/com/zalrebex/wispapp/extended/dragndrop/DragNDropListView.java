/*
 * Turns a touch that starts in the left quarter of this ListView into a row drag. On press it
 * copies the touched row into a bitmap and shows it as a floating ImageView in its own
 * WindowManager window. That copy follows the finger vertically, and on release the start and end
 * adapter positions go to the DropListener. Touches that are not in drag mode get normal ListView
 * handling. Listeners left null are skipped.
 */
package com.zalrebex.wispapp.extended.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    ImageView mDragView;
    GestureDetector mGestureDetector;
    DropListener mDropListener;
    RemoveListener mRemoveListener;
    DragListener mDragListener;

    /**
     * True from a left-quarter ACTION_DOWN until the next UP, CANCEL or other non-move action.
     */
    boolean mDragMode;

    int mStartPosition;
    int mEndPosition;
    int mDragPointOffset;		//Used to adjust drag view location

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        // A press in the left quarter of the list starts dragging
        if (action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 4) {
            mDragMode = true;
        }

        if (!mDragMode)
            return super.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Adapter position under the press, or INVALID_POSITION when no row is there, in
                // which case no overlay is created.
                mStartPosition = pointToPosition(x, y);
                if (mStartPosition != INVALID_POSITION) {
                    // getChildAt indexes visible children only, so the adapter position is shifted
                    // by the first visible position.
                    int childIndex = mStartPosition - getFirstVisiblePosition();
                    mDragPointOffset = y - getChildAt(childIndex).getTop();
                    // Subtracting the list's screen offset turns the later y into screen space.
                    // Example: row top 100, press y 130, list at screen y 200 (rawY 330) gives
                    // offset 30 - 200 = -170, and the overlay y is 130 + 170 = 300.
                    mDragPointOffset -= ((int) ev.getRawY()) - y;
                    startDrag(childIndex, y);
                    // x is fixed at 0, so the overlay only moves vertically.
                    drag(0, y);// replace 0 with x if desired
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(0, y);// replace 0 with x if desired
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            // Every action other than DOWN and MOVE, pointer events included, ends the drag.
            default:
                mDragMode = false;
                mEndPosition = pointToPosition(x,y);
                stopDrag(mStartPosition - getFirstVisiblePosition());
                // A drop is reported only when both press and release landed on rows.
                if (mDropListener != null && mStartPosition != INVALID_POSITION && mEndPosition != INVALID_POSITION)
                    mDropListener.onDrop(mStartPosition, mEndPosition);
                break;
        }
        // Every event in drag mode is consumed, so the list neither scrolls nor clicks during a
        // drag.
        return true;
    }

    /**
     * Moves the overlay window to follow the finger; the listener receives null for its ListView
     * argument.
     */
    private void drag(int x, int y) {
        if (mDragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)mDragView.getLayoutParams();
            layoutParams.x = x;
            layoutParams.y = y - mDragPointOffset;
            WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(mDragView, layoutParams);

            if (mDragListener != null)
                mDragListener.onDrag(x, y, null);
        }
    }

    private void startDrag(int childIndex, int y) {

        // Clears any overlay left from an earlier drag before creating a new one.
        stopDrag(childIndex);

        View item = getChildAt(childIndex);
        if (item == null) return;

        if (mDragListener != null)
            mDragListener.onStartDrag(item);

        item.setDrawingCacheEnabled(true);

        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = y - mDragPointOffset;

        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay takes no touches or focus, so events keep reaching this list, and
        // screen-coordinate layout lets y be placed anywhere on the display.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);
        // The cache is turned off once the copy is made, because the overlay no longer needs it.
        item.setDrawingCacheEnabled(false);

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, windowParams);
        mDragView = v;
    }

    /**
     * Does nothing when no overlay exists. Otherwise it informs the listener with the visible
     * child at that index, then removes the window and drops the bitmap reference.
     */
    private void stopDrag(int childIndex) {
        if (mDragView != null) {
            if (mDragListener != null)
                mDragListener.onStopDrag(getChildAt(childIndex));

            mDragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
    }
}
