/*
 * Keeps a static flag true from onCreate to onDestroy so other code can ask whether the service
 * exists. It asks the system to restart it after it is killed, and offers no binding.
 */
package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's long-running service; tells whether an instance is alive.
 */
public abstract class ZangiNativeService extends Service {
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
