// Stands in for Google Analytics' com.google.android.gms.analytics.Tracker (obfuscated names); records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /** Sets the screen name for following hits. */
    public void a(String screenName) {
    }

    /** Sends a hit built by a hit builder. */
    public void a(Map<String, String> hit) {
    }
}
