/*
 * Stand-in for Google Analytics v2 (GoogleAnalytics): an analytics service, not rebuilt. It keeps
 * the opt-out flag and hands out trackers that record nothing off the device.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }
}
