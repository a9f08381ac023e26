package com.zalrebex.wispapp.alarm;

import android.app.IntentService;
import android.content.Intent;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.util.Logger;

public class SchedulingService extends IntentService {

    public static final String TAG = SchedulingService.class.getCanonicalName();

    /**
     * Intent extra key for the background-mode flag that AlarmReceiver sets on its alarm intents.
     */
    public static final String BOOL_BACKGROUND_MODE = "BGMODE";
    /**
     * Intent service constructor
     */
    public SchedulingService() {
            // Used to name the worker thread
            super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Pings before the wake lock is released, so the device stays awake while this runs.
        WispEngine.getInstance().getConnectionManager().sendPingFromAlarm();
        Logger.info(TAG, "ALARM WAKE UP onHandleIntent()");
        // Releases the wake lock that startWakefulService took in AlarmReceiver.
        AlarmReceiver.completeWakefulIntent(intent);
    }
}
