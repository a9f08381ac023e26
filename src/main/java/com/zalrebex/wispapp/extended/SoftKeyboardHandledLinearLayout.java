package com.zalrebex.wispapp.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical layout that tells a listener when the soft keyboard is shown or hidden, judged from the
 * change of its own measured height. delta holds how far the layout shrank when the keyboard
 * appeared.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public interface KeyboardVisibilityListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    public int delta;
    private int lastHeight;
    private boolean keyboardShown;
    private KeyboardVisibilityListener listener;

    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (lastHeight > 0 && height != lastHeight && listener != null) {
            if (height < lastHeight) {
                delta = lastHeight - height;
                keyboardShown = true;
                listener.onKeyboardShown();
            } else if (keyboardShown) {
                keyboardShown = false;
                listener.onKeyboardHidden();
            }
        }
        lastHeight = height;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
