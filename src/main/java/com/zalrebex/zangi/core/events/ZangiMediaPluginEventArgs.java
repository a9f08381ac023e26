/*
 * Reports a media node's state change (plugin id, media kind and event type) to the rest of the
 * app. broadcast wraps the args in an intent with ACTION_MEDIA_PLUGIN_EVENT under the shared
 * EXTRA_ARGS key and sends it through the application context. Receivers get the object back
 * through CREATOR, which calls the Parcel constructor.
 */
package com.zalrebex.zangi.core.events;

import android.content.Intent;
import android.os.Parcel;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.MediaHandler;

import java.math.BigInteger;

/**
 * State change of a media node (prepare, start, pause, stop and whether it succeeded).
 */
public class ZangiMediaPluginEventArgs extends ZangiEventArgs {

    public static final String ACTION_MEDIA_PLUGIN_EVENT = "com.zalrebex.wispapp.ACTION_MEDIA_PLUGIN_EVENT";

    private BigInteger pluginId;
    private MediaHandler mediaType;
    private MediaPluginEventType eventType;

    public ZangiMediaPluginEventArgs(BigInteger pluginId, MediaHandler mediaType, MediaPluginEventType eventType) {
        this.pluginId = pluginId;
        this.mediaType = mediaType;
        this.eventType = eventType;
    }

    protected ZangiMediaPluginEventArgs(Parcel in) {
        // All three fields travel as Serializable values, the BigInteger id included, and are read
        // in the order writeToParcel writes them.
        pluginId = (BigInteger) in.readSerializable();
        mediaType = (MediaHandler) in.readSerializable();
        eventType = (MediaPluginEventType) in.readSerializable();
    }

    /**
     * Static, so a node can send without holding a context of its own. The sending context comes
     * from ZangiApplication.getContext().
     */
    public static void broadcast(ZangiMediaPluginEventArgs args) {
        Intent intent = new Intent(ACTION_MEDIA_PLUGIN_EVENT);
        intent.putExtra(EXTRA_ARGS, args);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(pluginId);
        dest.writeSerializable(mediaType);
        dest.writeSerializable(eventType);
    }

    public static final Creator<ZangiMediaPluginEventArgs> CREATOR = new Creator<ZangiMediaPluginEventArgs>() {
        @Override
        public ZangiMediaPluginEventArgs createFromParcel(Parcel in) {
            return new ZangiMediaPluginEventArgs(in);
        }

        @Override
        public ZangiMediaPluginEventArgs[] newArray(int size) {
            return new ZangiMediaPluginEventArgs[size];
        }
    };
}
