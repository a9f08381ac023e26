package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/**
 * Base of the event args sent as an intent extra. Senders and receivers use different names for
 * the extra key, so all of them hold the same string.
 */
public abstract class ZangiEventArgs implements Parcelable {

    public static final String EXTRA_ARGS = "com.zalrebex.wispapp.EXTRA_EVENT_ARGS";
    public static final String KEY = EXTRA_ARGS;
    public static final String EXTRA_KEY = EXTRA_ARGS;

    @Override
    public int describeContents() {
        return 0;
    }
}
