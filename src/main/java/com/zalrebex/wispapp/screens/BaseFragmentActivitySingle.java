package com.zalrebex.wispapp.screens;

/**
 * The fragment host for screens of which only one may be open at a time (contact info).
 */
public class BaseFragmentActivitySingle extends BaseFragmentActivity {
    public static BaseFragmentActivitySingle sInstance;

    @Override
    protected void setInstance(BaseFragmentActivity instance) {
        sInstance = (BaseFragmentActivitySingle) instance;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
