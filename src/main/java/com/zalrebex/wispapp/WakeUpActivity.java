/*
 * Briefly wakes the device: its window turns the screen on and shows over the lock screen, then
 * the activity finishes after five seconds or on a touch. sInstance holds the live instance
 * between onCreate and onDestroy, so other code can tell whether it is showing.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalrebex.zangi.core.util.SafeTimer;

import java.util.TimerTask;

public class WakeUpActivity extends Activity {

	public static String TAG = WakeUpActivity.class.getSimpleName();
	public static WakeUpActivity sInstance = null;
	/**
	 * The not-focusable, not-touchable and not-touch-modal flags let input pass to whatever is
	 * underneath while the screen is kept on.
	 */
	private static final int FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		getWindow().addFlags(FLAGS);
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				finish();
			}
		};
		SafeTimer timer = new SafeTimer("WakeUpActivity close timer");
		timer.schedule(task, 5000);
	}

	@Override
	protected void onDestroy() {
		sInstance = null;
		super.onDestroy();
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}

}
