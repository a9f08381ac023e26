/*
 * Base activity that counts how many of its instances, including subclasses, are started. It tells
 * the services the user is online when the first one starts and offline when the last one stops.
 * The engine supplies the screen and sticker services.
 */
package com.zalrebex.wispapp.screens.sms;

import android.os.Bundle;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.util.Logger;

public class AppModeNotifierActivity extends AbstractZangiActivity {

    private final static String TAG = AppModeNotifierActivity.class.getCanonicalName();

    @Override
    protected ScreenService getScreenService() {
        return WispEngine.getInstance().getScreenService();
    }

    protected StickerManager getZangiStickerService() {
        return WispEngine.getInstance().getStickerManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, so one count is shared by every instance and subclass. Android starts the next
     * activity before stopping the previous one, so moving between two of these activities goes 1,
     * 2, 1 and never reaches 0. Only leaving all of them reaches 0 and marks the user offline.
     */
    private static int startedCount = 0;

    @Override
    protected void onStart() {
        super.onStart();
        ++ startedCount;
        if (startedCount == 1)
            userIsOnline();
    }

    @Override
    protected void onStop() {
        super.onStop();
        --startedCount;
        if (startedCount == 0)
            userIsOffline();
    }

    private void userIsOnline() {
        // Going online both notifies the presence service and clears the signalling background
        // flag; going offline only sets the background flag again.
        getMessagingService().publishOnlineStatus();
        getSignallingService().setBackgroundMode(false);
    }

    private void userIsOffline() {
        getSignallingService().setBackgroundMode(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
