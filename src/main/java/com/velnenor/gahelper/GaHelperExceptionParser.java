package com.velnenor.gahelper;

import android.content.Context;

import com.google.analytics.tracking.android.Tracker;

/**
 * Reports uncaught exceptions to Google Analytics.
 */
public class GaHelperExceptionParser {

    private GaHelperExceptionParser() {
    }

    /**
     * Installs a default uncaught exception handler that sends a fatal exception hit to the
     * tracker and then hands the exception on to the handler that was installed before.
     *
     * @param tracker tracker the exception hits are sent to
     * @param context the application context
     */
    public static void enableExceptionParsing(final Tracker tracker, Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                tracker.sendException(throwable + " {" + thread.getName() + "}", true);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
