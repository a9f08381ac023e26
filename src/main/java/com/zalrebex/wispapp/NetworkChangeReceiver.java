/*
 * Two seconds after any broadcast it receives, sends the two push heartbeat broadcasts below and
 * logs that they went out.
 */
package com.zalrebex.wispapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.util.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The Handler is created on the thread running onReceive, so the delayed run lands on that
		// thread's looper.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                	context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            		context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
            		Logger.info(TAG, "GCM HeartBeat sent");
            }
        }, 2 * 1000);
	}
	
}
