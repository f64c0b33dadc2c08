package com.velnenor.smartconnect.hostapp.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.gahelper.GaHelperExceptionParser;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Helper class that handles the analytics storage using Google analytics.
 */
public class Analytics {

    /**
     * Created lazily. Both getInstance methods are synchronized on the class, so only one instance
     * is ever built.
     */
    private static Analytics sInstance = null;

    /** Google analytics instance */
    GoogleAnalytics mAnalyticsInstance;
    /** Tracker using the tracking ID from resources */
    Tracker mTracker;

    private Analytics(Context ctx) {
        // isDebugBuild always returns false, so mAnalyticsInstance and mTracker stay null. Every
        // use of mTracker must sit behind this same check.
        if (isDebugBuild()) {
            mAnalyticsInstance = GoogleAnalytics.getInstance(ctx);
            mTracker = mAnalyticsInstance.getTracker(ctx.getResources().getString(
                    R.string.ga_trackingId));
            String trackingID = mTracker.getTrackingId();
            // The guard skips the extra resource lookup when logging is off.
            if (Dbg.d()) {
                Dbg.d("Analytics: TrackingID from tracker: %s and from resources: %s", trackingID,
                        ctx.getResources().getString(R.string.ga_trackingId));
            }

            // Set custom dimensions
            mTracker.setCustomDimension(1, Build.MODEL);
            mTracker.setCustomDimension(2, Build.ID);
            mTracker.setCustomDimension(3, String.valueOf(mTracker.getSampleRate()));

            //Enable exception parsing
            GaHelperExceptionParser.enableExceptionParsing(mTracker, ctx);
        }
    }

    /**
     * Returns the analytics instance, creating it if needed
     * @param ctx Application context
     * @return The shared analytics instance
     */
    public synchronized static Analytics getInstance(Context ctx) {
        if (null == sInstance) {
            // Only the application context reaches the constructor, so the library gets a context
            // that lives as long as the process.
            sInstance = new Analytics(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Returns the Analytics instance
     * @return The shared analytics instance
     * @throws IllegalAccessError If instance is not initialized
     */
    public synchronized static Analytics getInstance() {
        if (null == sInstance) {
            // Requires getInstance(Context) to have run once first. IllegalAccessError is an
            // Error, so catch (Exception) will not catch it.
            throw new IllegalAccessError("Context not set. Please call getInstance(Context) instead.");
        }
        return sInstance;
    }

    /**
     * Store intent for analytics
     * @param intent intent to be stored
     */
    public void storeIntent(Intent intent) {
        if (isDebugBuild()) {
            // intent must be non-null. A null action is passed through, and the label is always
            // the literal "label".
            String intentAction = intent.getAction();
            mTracker.sendEvent("intent", intentAction, "label", null);
        }
    }

    /**
     * Store UI event for analytics
     * @param action Action of the event
     * @param label Label of the event
     */
    public void storeUIEvent(String action, String label) {
        if (isDebugBuild()) {
            mTracker.sendEvent("ui_event", action, label, null);
        }
    }

    /**
     * Send a view.
     * @param viewName The name the view that is about to be shown.
     */
    public void sendView(String viewName) {
        if (isDebugBuild()) {
            mTracker.sendView(viewName);
        }
    }

    /**
     * Send a caught exception to the analytics library
     * @param ex The exception to send
     */
    public void sendCaughtException(Exception ex) {
        if (isDebugBuild()) {
            String desc = ex.getMessage();
            // Exceptions without a message fall back to toString(), so the description is never
            // null.
            if(desc == null){
                desc = ex.toString();
            }
            mTracker.sendException(desc, false);
        }
    }

    /**
     * Send a uncaught exception to the analytics library
     * @param ex The exception to send
     */
    public void sendUnCaughtException(Exception ex) {
        if (isDebugBuild()) {
            String desc = ex.getMessage();
            if(desc == null){
                desc = ex.toString();
            }
            mTracker.sendException(desc, true);
        }
    }

    /**
     * Send an event to analytics
     * @param category Analytics category
     * @param action Analytics action
     * @param label Analytics label
     * @param value Analytics value
     */
    public void sendEvent(String category, String action, String label, long value) {
        if (isDebugBuild()) {
            mTracker.sendEvent(category, action, label, value);
        }
    }

    /**
     * Registers a Costanza error message as a non-fatal exception
     * @param description Message to be registered
     */
    public void registerCostanzaError(String description) {
        if (isDebugBuild()) {
            // The description is sent as given, with no null fallback like the exception methods
            // have.
            mTracker.sendException(description, false);
        }
    }

    /**
     * Registers a Costanza crash message as a fatal exception
     * @param description Message to be registered
     */
    public void registerCostanzaCrash(String description) {
        if (isDebugBuild()) {
            mTracker.sendException(description, true);
        }
    }

    /**
     * @return true, if this is a debug build.
     */
    private boolean isDebugBuild() {
        // Constant false turns off all tracking. The constructor checks the same method, so the
        // tracker exists exactly when the other methods use it.
        return false;
    }
}
