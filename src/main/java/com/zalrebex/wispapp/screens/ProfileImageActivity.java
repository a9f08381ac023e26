/*
 * Puts a full-screen profile image fragment into the activity's content view and routes back
 * through that fragment so it can animate out before the activity closes.
 */
package com.zalrebex.wispapp.screens;

import android.os.Bundle;

import com.zalrebex.wispapp.screens.settings.more.settings.ProfileFullScreenImageFragment;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;

/**
 * Hosts ProfileFullScreenImageFragment, which reads this activity's intent extras; back runs the
 * fragment's exit animation before finishing.
 */
public class ProfileImageActivity extends AppModeNotifierActivity {
    /**
     * Kept so onBackPressed reaches the same fragment instance that onCreate added.
     */
    private ProfileFullScreenImageFragment imageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageFragment = new ProfileFullScreenImageFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, imageFragment).commit();
    }

    @Override
    public void onBackPressed() {
        imageFragment.animateExit(new Runnable() {
            @Override
            public void run() {
                finish();
                // Zero resource ids turn off the default window transition, so only the fragment's
                // exit animation is seen.
                overridePendingTransition(0, 0);
            }
        });
    }
}
