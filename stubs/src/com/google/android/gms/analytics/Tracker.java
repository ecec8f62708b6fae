/*
 * Stand-in for the Google Play services analytics Tracker (not served by any registry here).
 * It has only the members the app calls and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /**
     * Ignored here; the real one tracks activities.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /**
     * Takes one hit (its parameters by name); the stand-in drops it.
     */
    public void send(Map<String, String> params) {
    }
}
