// Stands in for the ActionsContentView library (a swipeable actions/content split view), called under its obfuscated listener names.
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ActionsContentView extends FrameLayout {

    private boolean actionsShown;
    private boolean swipingEnabled = true;
    private b listener;
    private final ContentController contentController = new ContentController();

    public ActionsContentView(Context context) {
        super(context);
    }

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    public void toggleActions() {
        actionsShown = !actionsShown;
        if (listener != null) {
            listener.a(this, !actionsShown);
        }
    }

    public void setOnActionsContentListener(b listener) {
        this.listener = listener;
    }

    public void setTouchDisabledView(View... views) {
    }

    public ContentController getContentController() {
        return contentController;
    }

    /** Controls the content pane; a(enabled) switches its touch handling. */
    public static class ContentController {
        private boolean enabled = true;

        public void a(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** Content state listener: a(view, contentShown) when the state changes, b(view, contentShown) while it moves, a(view, x, y) on touch. */
    public interface b {
        void a(ActionsContentView view, boolean isContentShown);

        void b(ActionsContentView view, boolean isContentShown);

        void a(ActionsContentView view, float x, float y);
    }
}
