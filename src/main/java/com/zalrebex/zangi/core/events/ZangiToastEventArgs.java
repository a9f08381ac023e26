/*
 * Carries an open or close request for the connecting toast as a single ToastEventType. That value
 * is parceled as a Serializable and rebuilt through CREATOR.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * Asks the UI to show or hide the connecting toast.
 */
public class ZangiToastEventArgs extends ZangiEventArgs {

    public static final String ACTION_TOAST = "com.zalrebex.wispapp.ACTION_TOAST_EVENT";
    /**
     * Alias holding the same string as ACTION_TOAST, so code using either name sends and matches
     * the same action.
     */
    public static final String ACTION_TOAST_EVENT = ACTION_TOAST;

    private ToastEventType eventType;

    public ZangiToastEventArgs(ToastEventType eventType) {
        this.eventType = eventType;
    }

    protected ZangiToastEventArgs(Parcel in) {
        eventType = (ToastEventType) in.readSerializable();
    }

    public ToastEventType getEventType() {
        return eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(eventType);
    }

    public static final Creator<ZangiToastEventArgs> CREATOR = new Creator<ZangiToastEventArgs>() {
        @Override
        public ZangiToastEventArgs createFromParcel(Parcel in) {
            return new ZangiToastEventArgs(in);
        }

        @Override
        public ZangiToastEventArgs[] newArray(int size) {
            return new ZangiToastEventArgs[size];
        }
    };
}
