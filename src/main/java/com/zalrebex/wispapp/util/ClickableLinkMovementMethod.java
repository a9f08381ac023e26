/*
 * Turns a short tap on a text view into a callback carrying the view and position given at
 * creation, plus the URL of the first URLSpan under the tap or null when none is there. create
 * builds a new instance on each call, and onTouchEvent does all the work when the finger lifts,
 * mapping the touch point through padding, scroll and the text layout to a character offset.
 */
package com.zalrebex.wispapp.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.zalrebex.wispapp.listeners.LinkClickListener;
import com.zalrebex.zangi.core.util.Logger;

public class ClickableLinkMovementMethod extends LinkMovementMethod {
    private static final String LOG_TAG = ClickableLinkMovementMethod.class.getCanonicalName();
    private LinkClickListener listener;
    private View view;
    private int position;

    private ClickableLinkMovementMethod(View view, int position, LinkClickListener listener) {
        this.view = view;
        this.position = position;
        this.listener = listener;
    }

    public static MovementMethod create(View view, int position, LinkClickListener listener) {
        synchronized (ClickableLinkMovementMethod.class) {
            return new ClickableLinkMovementMethod(view, position, listener);
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        // Only the finger lift is handled; down, move and every other action still return true, so
        // the event counts as consumed without any work.
        if (action == MotionEvent.ACTION_UP) {
            // While the dialog tracked by DialogUtils is showing, the tap is consumed and no
            // callback fires.
            if(DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog().isShowing())
                return true;
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves from view coordinates into layout coordinates by removing padding and adding
            // scroll; a touch at x 120 with left padding 16 and scrollX 40 maps to 144.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range at off returns the spans that cover that character.
            URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);

            long downTime = event.getDownTime();
            long currentTime = event.getEventTime();
            long clickDuration = currentTime - downTime;

            // A press held for the long-press timeout or longer fires nothing.
            if (clickDuration < ViewConfiguration.getLongPressTimeout()) {
                if (spans.length != 0) {
                    String url = spans[0].getURL();
                    Logger.info(LOG_TAG, "!!!!!url=" + url);
                    listener.onLinkClick(this.view, url, this.position);
                } else {
                    // A null URL tells the listener the tap landed outside any link.
                    listener.onLinkClick(this.view, null, this.position);
                }
            }
        }

        return true;
    }
}
