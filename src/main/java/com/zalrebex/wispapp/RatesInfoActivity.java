/*
 * Hosts RateInfoFragment in a plain layout and closes on the back key.
 */
package com.zalrebex.wispapp;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrebex.wispapp.screens.settings.RateInfoFragment;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;

public class RatesInfoActivity extends AppModeNotifierActivity  {
	private final String TAG = RatesInfoActivity.class.getCanonicalName();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_info_activity);
        RateInfoFragment fragment = new RateInfoFragment();
		// executePendingTransactions runs the commit at once, so the fragment is attached before
		// onCreate returns.
		if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, fragment).commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
    }

	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true to mark the key handled; every other key
		// returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

}
