// Stand-in for Google Analytics' Tracker (play-services-analytics, not served by any registry): writes each hit, with the tracker's settings, to android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> settings = new HashMap<>();

    Tracker(int configResId) {
        settings.put("config", Integer.toString(configResId));
    }

    public synchronized void setScreenName(String screenName) {
        settings.put("screen", screenName);
    }

    public synchronized void enableExceptionReporting(boolean enabled) {
        settings.put("exceptionReporting", Boolean.toString(enabled));
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        settings.put("advertisingIdCollection", Boolean.toString(enabled));
    }

    public synchronized void enableAutoActivityTracking(boolean enabled) {
        settings.put("autoActivityTracking", Boolean.toString(enabled));
    }

    /** Sends a hit built by HitBuilders: here it is logged, merged over the tracker's settings. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new TreeMap<>(settings);
        merged.putAll(hit);
        Log.i("GoogleAnalytics", "hit " + merged);
    }
}
