package com.zalrebex.wispapp.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Hosts the fragment whose class is passed in the extra "com.zalrebex.wispapp.FragmentName". The
 * fragment gets the intent extras as its arguments.
 */
public class BaseFragmentActivity extends AppModeNotifierActivity {
    public static final String FRAGMENT_NAME = "com.zalrebex.wispapp.FragmentName";
    public static BaseFragmentActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance(this);
        setContentView(R.layout.base_fragment_activity);
        if (savedInstanceState == null) {
            showFragment(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showFragment(intent);
    }

    private void showFragment(Intent intent) {
        Class<?> fragmentClass = (Class<?>) intent.getSerializableExtra(FRAGMENT_NAME);
        if (fragmentClass == null) {
            finish();
            return;
        }
        try {
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            fragment.setArguments(intent.getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, fragmentClass.getName())
                    .commit();
        } catch (Exception e) {
            Logger.error(BaseFragmentActivity.class.getSimpleName(), e.getMessage(), e);
            finish();
        }
    }

    protected void setInstance(BaseFragmentActivity instance) {
        sInstance = instance;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            setInstance(null);
        }
        super.onDestroy();
    }
}
