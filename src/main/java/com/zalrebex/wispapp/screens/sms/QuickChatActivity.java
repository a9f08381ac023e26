/*
 * Activity that holds QuickChatFragment in a window that can show over the lock screen and turn
 * the display on, and passes new messages to it. A public static flag is true from onCreate until
 * onDestroy. Each new intent carries a message id, which is looked up in storage and handed to the
 * fragment.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.ConnectionManager;
import com.zalrebex.zangi.core.service.PreferenceStore;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

public class QuickChatActivity extends AbstractZangiActivity {

    private static String TAG = QuickChatActivity.class.getCanonicalName();
    private QuickChatFragment quickChatFragment;
    public static boolean isQuickChatOpened = false;

    /**
     * The engine is initialized and started in the constructor, before onCreate runs.
     */
    public QuickChatActivity() {
        getEngine().initialize();
        getEngine().start();
    }

    @Override
    protected WispEngine getEngine() {
        return WispEngine.getInstance();
    }

    @Override
    protected PreferenceStore getConfigurationService() {
        return WispEngine.getInstance().getConfigurationService();
    }

    @Override
    protected ConnectionManager getSignallingService() {
        return WispEngine.getInstance().getConnectionManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show over the lock screen, turn the screen on and ignore
        // cheek presses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Logger.debug(TAG, "!!!!!onCreate");
        setContentView(R.layout.quick_chat_activity);
        quickChatFragment = new QuickChatFragment();
        // The fragment is kept in a field so onNewIntent can refresh it later; it is added under
        // TAG.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.quick_activity_layout, quickChatFragment, TAG).commit();
        isQuickChatOpened = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "!!!!!onNewIntent");
        // The id is read from the "com.zalrebex.wispapp.QUICK_SMS_VALUE" extra; if storage has no
        // message for it, nothing happens.
        String messageId = intent.getStringExtra("com.zalrebex.wispapp.QUICK_SMS_VALUE");
        ZangiMessage message = WispEngine.getInstance().getStorageService().getMessage(messageId);
        if (message != null) {
            quickChatFragment.addMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        // The open flag is cleared before the superclass tears down, and afterwards the stored
        // quick-chat jid is set to an empty string.
        isQuickChatOpened = false;
        super.onDestroy();
        WispEngine.getInstance().getConfigurationService().putString(AppConstants.CURRENT_JID_FROM_QUICK_CHAT, "");
    }
}
