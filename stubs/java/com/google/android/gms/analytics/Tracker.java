// Stands in for Google Analytics' com.google.android.gms.analytics.Tracker; records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /** Sets the screen name for following hits. */
    public void setScreenName(String screenName) {
    }

    /** Sends a hit built by a hit builder. */
    public void send(Map<String, String> hit) {
    }
}
