package com.zalrebex.wispapp.callactions;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Turns the screen off while the phone is held to the ear during a call, through the proximity
 * wake lock. Devices without a proximity wake lock are left alone.
 */
public class DisplayController {

    private PowerManager.WakeLock proximityLock;

    public synchronized void setActive(boolean active) {
        if (proximityLock == null) {
            PowerManager pm = (PowerManager) ZangiApplication.getContext().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return;
            }
            proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zangi:proximity");
        }
        if (active && !proximityLock.isHeld()) {
            proximityLock.acquire();
        } else if (!active && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }
}
