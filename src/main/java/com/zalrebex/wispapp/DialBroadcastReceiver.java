/*
 * Logs the dialed number at verbose level when the broadcast action is NEW_OUTGOING_CALL; no other
 * action is handled and nothing else is done.
 */
package com.zalrebex.wispapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.util.Logger;

public class DialBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose("DileBroadCastReceiver", "In onReceive()");
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            Logger.verbose("DialBroadcast Receiver", "Number is: " + intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
        }
    }
}
