/*
 * Shows a custom "connecting" toast and keeps re-showing it until told to stop. The single
 * instance is built when the class initializes and registers two broadcast receivers on the
 * application context. Toast events open or close the toast, and a successful registration event
 * closes it. The toast and its CountDownTimer are static and shared by every call to
 * toggleConnectingToast, which creates them on enable and clears both on disable or when the timer
 * finishes.
 */
package com.zalrebex.wispapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiToastEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.util.Logger;

public class ConnectingToast {
    private static String TAG = ConnectingToast.class.getCanonicalName();
    private static Toast toast;
    private static CountDownTimer timer = null;

    private RegistrationReceiver registrationReceiver;
    private ToastEventReceiver toastReceiver;

    /**
     * Created eagerly, so the first use of the class, including a static call to
     * toggleConnectingToast, registers the receivers.
     */
    private static final ConnectingToast instance = new ConnectingToast();

    private ConnectingToast() {
        registrationReceiver = new RegistrationReceiver();
        IntentFilter regAction = new IntentFilter();
        regAction.addAction("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED");
        ZangiMainApplication.getContext().registerReceiver(registrationReceiver, regAction);

        toastReceiver = new ToastEventReceiver();
        IntentFilter toastAction = new IntentFilter();
        toastAction.addAction(ZangiToastEventArgs.ACTION_TOAST_EVENT);
        ZangiMainApplication.getContext().registerReceiver(toastReceiver, toastAction);
    }

    public static ConnectingToast getInstance() {
        return ConnectingToast.instance;
    }

    /**
     * A new toast is built only when enabled and neither a toast nor a timer exists yet. The
     * non-short-circuit & evaluates every operand, and none of them has side effects. When a timer
     * is already running, the current toast, if any, is reused.
     */
    public static void toggleConnectingToast(boolean enabled) {
        Context context = ZangiMainApplication.getContext();
        if (enabled & (toast == null) & (timer != null ? false : true)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);

            TextView textView = (TextView) layout.findViewById(R.id.toast_layout_text);
            textView.setText(R.string.connecting);

            toast = Toast.makeText(ZangiMainApplication.getContext(), R.string.connecting, Toast.LENGTH_SHORT);
            toast.setView(layout);
            // Places the toast at the bottom, raised by 80 dp converted to pixels.
            toast.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dpToPx(80));
            toast.show();
        }

        // Keeps re-showing the toast until the timer is cancelled or runs out
        if (enabled) {
            // Re-shows the toast every 100 ms for up to 7,200,000 ms, which is two hours, so that
            // it outlasts the short toast duration. A second enable call while a timer is running
            // cancels the earlier timer before starting another one.
            if (timer != null) {
                timer.cancel();
            }
            timer = new CountDownTimer(7200000, 100) {
                public void onTick(long millisUntilFinished) {
                    if(toast != null) {
                        toast.show();
                    }
                }

                // Runs when the two hours run out or when a disable calls it directly, after which
                // the next enable builds a fresh toast.
                public void onFinish() {
                    if(toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    timer = null;
                }
            }.start();
        } else {
            // CountDownTimer.cancel does not call onFinish, so onFinish is called by hand to hide
            // the toast and clear both static fields.
            if(timer != null) {
                timer.cancel();
                timer.onFinish();
                timer = null;
            }
        }
    }

    private static final class ToastEventReceiver extends BroadcastReceiver {
        public ToastEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ZangiToastEventArgs.ACTION_TOAST_EVENT.equals(action)) {
                // Arguments come under EXTRA_EVENT_ARGS. A missing extra is logged and ignored,
                // and so is any event type other than open and close.
                ZangiToastEventArgs ea = (ZangiToastEventArgs) intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_EVENT_ARGS);
                Logger.error(TAG, "event args");
                if (ea == null) {
                    Logger.error(TAG, "Invalid event args");
                    return;
                }

                switch (ea.getEventType()) {
                    case OPEN_CONNECTING_TOAST:
                        toggleConnectingToast(true);
                        break;
                    case CLOSE_CONNECTING_TOAST:
                        toggleConnectingToast(false);
                        break;
                }
            }
        }
    }

    private static final class RegistrationReceiver extends BroadcastReceiver {
        public RegistrationReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED".equals(action)) {
                ZangiRegistrationEventArgs ea = (ZangiRegistrationEventArgs) intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_EVENT_ARGS);
                Logger.error(TAG, "event args");
                if (ea == null) {
                    Logger.error(TAG, "Invalid event args");
                    return;
                }

                // Only REGISTRATION_OK has an effect here and hides the toast; other registration
                // states leave it as it is.
                switch (ea.getEventType()) {
                    case REGISTRATION_OK:
                        toggleConnectingToast(false);
                        break;
                }
            }
        }
    }
}
