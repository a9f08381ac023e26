/*
 * Hosts the dial pad. onCreate lays out a toolbar titled with the keypad label and places a new
 * DialerFragment into the main container. Both the back key and the toolbar's up arrow close the
 * activity.
 */
package com.zalrebex.wispapp.screens.phone;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;

public class ScreenDialerActivity extends AppModeNotifierActivity {
    private String TAG = ScreenDialerActivity.class.getCanonicalName();

    /**
     * Returns true only for the back key, after finishing; every other key returns false and stays
     * unhandled here.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if (keyCode != KeyEvent.KEYCODE_BACK) {
            processed = false;
        }
        return processed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dialer_activity);

        // On API 21 and newer, the toolbar shadow view is set to GONE when the layout has one.
        if (Build.VERSION.SDK_INT >= 21) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.calling_label_keypad);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        DialerFragment fragment = new DialerFragment();

        // The replace runs on every create, recreation included, and executePendingTransactions
        // applies it at once so the fragment is attached before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
