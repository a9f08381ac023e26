package com.zalrebex.wispapp;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Screen steps the call tests share: home to the dial pad, keys, sheets and the call host. */
class CallScreens {

    /** Launches the app at home and opens the dial pad with the recents tab's button. */
    static Activity openDialer() throws Exception {
        grantMicrophone();
        Activity home = StartApp.launch();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        StartApp.tap(home.findViewById(R.id.fabButton));
        return StartApp.runFor(home, Duration.ofMillis(500));
    }

    /** The user has let the app record audio, which calls need. */
    static void grantMicrophone() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /** Presses the dial pad's keys for the digits. */
    static void type(Activity dialer, String digits) {
        for (char digit : digits.toCharArray()) {
            int id = digit == '*' ? R.id.button_star : digit == '#' ? R.id.button_shape
                    : dialer.getResources().getIdentifier("button" + digit, "id", dialer.getPackageName());
            click(dialer, id);
        }
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        StartApp.tap(view);
        ShadowLooper.idleMainLooper();
    }

    /** Picks a row of the call-type sheet the activity shows, and follows a screen it opens. */
    static Activity pickSheetItem(Activity activity, int position) throws Exception {
        CallTypeBottomSheet sheet = null;
        RegistrationScreensTest.until(() -> sheetOf(activity) != null);
        sheet = sheetOf(activity);
        ListView list = sheet.getView().findViewById(R.id.call_type_list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return next(activity);
    }

    private static CallTypeBottomSheet sheetOf(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallTypeBottomSheet && fragment.getView() != null) {
                return (CallTypeBottomSheet) fragment;
            }
        }
        return null;
    }

    /** Waits for the app to start another activity and brings it up. */
    static Activity next(Activity activity) throws Exception {
        settle(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return StartApp.runFor(activity, Duration.ofMillis(500));
    }

    /** Drags the incoming screen's handle onto the target view and lets it go there. */
    static void swipeTo(Activity call, int targetId) throws Exception {
        settle(() -> call.findViewById(R.id.heart_beat).getVisibility() == View.VISIBLE);
        View handle = StartApp.reach(call.findViewById(R.id.heart_beat));
        View target = StartApp.reach(call.findViewById(targetId));
        float x = target.getX() - handle.getX();
        float y = target.getY() - handle.getY();
        long time = android.os.SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
        // a frame comes each time the clock moves on, so the slide back runs in steps
        for (int step = 0; step < 15; step++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (frames wait for the clock). */
    static void settle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        RegistrationScreensTest.until(() -> {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** The screen the call host shows. */
    static Fragment screen(Activity call) {
        return ((FragmentActivity) call).getSupportFragmentManager().findFragmentById(R.id.calling_fragment_container);
    }
}
