// Stands in for com.b.a.v, the entry point of the obfuscated crash logger (init, settings, event log); records nothing.
package com.b.a;

import android.content.Context;

public final class v {
    private v() {
    }

    /** Starts the logger session for the given API key. */
    public static void a(Context context, String apiKey) {
    }

    /** Turns the logger's debug mode on or off. */
    public static void a(boolean enabled) {
    }

    /** Sets how many log lines go with a crash report. */
    public static void a(int lineCount) {
    }

    /** Logs a named event at the given level. */
    public static void a(String event, x level) {
    }
}
