/*
 * Starts NativeService whenever this receiver gets any broadcast, without reading the intent's
 * action or extras.
 */
package com.zalrebex.wispapp.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.wispapp.NativeService;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, NativeService.class);
		context.startService(serviceIntent);
	}

}
