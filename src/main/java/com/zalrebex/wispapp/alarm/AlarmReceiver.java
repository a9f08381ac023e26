/*
 * Keeps a repeating RTC_WAKEUP alarm whose broadcasts return to onReceive, which starts
 * SchedulingService under a wake lock. Foreground mode repeats exactly every minute; background
 * mode repeats inexactly every ten minutes. Callers pick the mode with setAlarmIntentForeground or
 * setAlarmIntentBackground, and each of these sets the static bgMode flag. Above KITKAT, onReceive
 * reads that flag to schedule the next alarm. The AlarmManager and PendingIntents are per-instance
 * fields, so the cancel methods only reach alarms scheduled through the same object.
 */
package com.zalrebex.wispapp.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zalrebex.zangi.core.util.Logger;

import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {

	public static final String TAG = AlarmReceiver.class.getCanonicalName();

	public static final long FOREGROUND_TIMEOUT = 60000L;
	public static final long BACKGROUND_TIMEOUT = 600000L;
	/**
	 * Lead time before the first alarm when a mode is chosen above KITKAT, so a call at time t
	 * first fires at t+5000 ms.
	 */
	private static final long DELTA_TIMEOUT = 5000L;
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntentForeground;
	private PendingIntent alarmIntentBackground;
	/**
	 * Static, so it is shared by every instance, and it starts true, so a firing before any mode
	 * was chosen reschedules in background mode.
	 */
	private static boolean bgMode = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "onReceive()");
        
		Intent service = new Intent(context, SchedulingService.class);

        // Start the service, keeping the device awake while it is launching.
		startWakefulService(context, service);
		
		// Each firing schedules the alarm again with a full period as the first delay; in
		// foreground mode, firing at t sets the next alarm for t+60000 and then every 60000 ms.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
	        if(bgMode){
	        	setAlarmIntentBackgroundLollipop(context, AlarmReceiver.BACKGROUND_TIMEOUT);
	        }else{
	        	setAlarmIntentForegroundLollipop(context, AlarmReceiver.FOREGROUND_TIMEOUT);
	        }        
		}
	}    

	public void setAlarmIntentForeground(Context context) {
		Logger.info(TAG, "setAlarmIntentForeground()");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			setAlarmIntentForegroundKitkat(context);
		} else {
			setAlarmIntentForegroundLollipop(context, AlarmReceiver.DELTA_TIMEOUT);
		}
	}

	private void setAlarmIntentForegroundKitkat(Context context) {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, false);
		bgMode = false;
		// Both modes use request code 0 and the same target class, so their PendingIntents match
		// and scheduling either mode replaces the alarm set by the other.
		alarmIntentForeground = PendingIntent.getBroadcast(context, 0, intent, 0);

		Calendar alarmStartTime = Calendar.getInstance();
		// On KITKAT and below, the first firing comes one second from now, followed by exact
		// one-minute repeats.
		alarmStartTime.add(Calendar.SECOND, 1);

		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmReceiver.FOREGROUND_TIMEOUT, alarmIntentForeground);
	}

	@TargetApi(19)
	private void setAlarmIntentForegroundLollipop(Context context, long delay) {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, false);
		bgMode = false;
		alarmIntentForeground = PendingIntent.getBroadcast(context, 0, intent, 0);

		Calendar alarmStartTime = Calendar.getInstance();

		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis() + delay, AlarmReceiver.FOREGROUND_TIMEOUT, alarmIntentForeground);
	}

	public void setAlarmIntentBackground(Context context) {
		Logger.info(TAG, "setAlarmIntentBackground()");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			setAlarmIntentBackgroundKitkat(context);
		} else {
			setAlarmIntentBackgroundLollipop(context, AlarmReceiver.DELTA_TIMEOUT);
		}
	}

	private void setAlarmIntentBackgroundKitkat(Context context) {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, true);
		bgMode = true;
		alarmIntentBackground = PendingIntent.getBroadcast(context, 0, intent, 0);

		Calendar alarmStartTime = Calendar.getInstance();

		alarmStartTime.add(Calendar.SECOND, 1);
		// setInexactRepeating lets the system shift and batch the ten-minute firings, unlike the
		// exact foreground alarm.
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmReceiver.BACKGROUND_TIMEOUT, alarmIntentBackground);
	}

	@TargetApi(19)
	private void setAlarmIntentBackgroundLollipop(Context context, long delay) {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, true);
		bgMode = true;
		alarmIntentBackground = PendingIntent.getBroadcast(context, 0, intent, 0);

		Calendar alarmStartTime = Calendar.getInstance();

		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis() + delay, AlarmReceiver.BACKGROUND_TIMEOUT, alarmIntentBackground);
	}

	public void cancelAlarmForeground(Context context) {
		Logger.info(TAG, "cancelAlarmForeground()");
		// Acts only while foreground mode is current; once any background call has set bgMode,
		// this does nothing.
		if (alarmMgr != null && alarmIntentForeground != null && !bgMode) {
			alarmMgr.cancel(alarmIntentForeground);
		}
	}

	public void cancelAlarmBackground(Context context) {
		Logger.info(TAG, "cancelAlarmBackground()");
		// Does nothing unless this instance ran a background scheduling method, since only those
		// methods set alarmMgr and alarmIntentBackground.
		if (alarmMgr != null && alarmIntentBackground != null) {
			alarmMgr.cancel(alarmIntentBackground);
		}
	}
}
