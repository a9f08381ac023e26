/*
 * Hosts WhyZangiFragment, sliding in on open and sliding out on leave.
 */
package com.zalrebex.wispapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrebex.wispapp.screens.settings.WhyZangiFragment;

public class WhyZangiFragmentActivity extends FragmentActivity {
	
	@SuppressWarnings("unused")
	private static String TAG = WhyZangiFragmentActivity.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the enter transition applies to this launch.
		overridePendingTransition(R.anim.right_in_short, R.anim.fade_out_short);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.why_zangi_fragment_activity);
		if (savedInstanceState == null) {
			WhyZangiFragment whyzangi = new WhyZangiFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, whyzangi).commitAllowingStateLoss();
		}
		// Runs the commit immediately so the fragment is attached before onCreate returns.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Set in onPause so the exit animation applies whenever the activity leaves the screen.
        overridePendingTransition(R.anim.fade_in_short, R.anim.rigth_out_short);
    }

}
