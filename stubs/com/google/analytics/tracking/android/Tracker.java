/*
 * Stand-in for Google Analytics v2 (Tracker): an analytics service, not rebuilt. Only the
 * members the app calls; hits are dropped.
 */
package com.google.analytics.tracking.android;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setCustomDimension(int index, String value) {
    }

    public double getSampleRate() {
        return 100.0;
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void sendView(String appScreen) {
    }

    public void sendException(String description, boolean fatal) {
    }
}
