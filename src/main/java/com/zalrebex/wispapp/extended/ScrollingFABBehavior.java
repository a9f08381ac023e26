package com.zalrebex.wispapp.extended;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slides the floating button out of sight while the content scrolls down and back when it
 * scrolls up.
 */
public class ScrollingFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (dyConsumed != 0) {
            animateFab(child, dyConsumed > 0 ? 1 : -1);
        }
    }

    /**
     * direction 1 moves the button below the screen edge, -1 brings it back.
     */
    public static void animateFab(FloatingActionButton fab, int direction) {
        float translation = 0;
        if (direction > 0) {
            int bottomMargin = 0;
            if (fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                bottomMargin = ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin;
            }
            translation = fab.getHeight() + bottomMargin;
        }
        fab.animate().translationY(translation).setDuration(200).start();
    }
}
