/*
 * Wraps a ConnectionState so that a connectivity change can be sent under ACTION_NETWORK_CHANGE.
 * The single field is written and read back as a Serializable enum, and CREATOR rebuilds the
 * object on the receiving side.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * Internet connectivity change.
 */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {

    public static final String ACTION_NETWORK_CHANGE = "com.zalrebex.wispapp.ACTION_NETWORK_CHANGE";

    private ConnectionState state;

    public ZangiNetworkChangeEventArgs(ConnectionState state) {
        this.state = state;
    }

    protected ZangiNetworkChangeEventArgs(Parcel in) {
        // Reads back the one value writeToParcel wrote. The cast fails if the parcel holds
        // something else at that position.
        state = (ConnectionState) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(state);
    }

    public static final Creator<ZangiNetworkChangeEventArgs> CREATOR = new Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs(in);
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };
}
