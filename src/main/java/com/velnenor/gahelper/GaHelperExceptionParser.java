package com.velnenor.gahelper;

import android.content.Context;

import com.google.analytics.tracking.android.Tracker;

/**
 * Reports uncaught exceptions to Google Analytics with a description that names the exception,
 * its message and the first stack frame outside the platform.
 */
public class GaHelperExceptionParser {

    private static final String[] PLATFORM_PACKAGES = {
            "java.", "javax.", "jdk.", "sun.", "android.", "com.android.", "dalvik.", "libcore."
    };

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
        final GaHelperExceptionParser parser = new GaHelperExceptionParser();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                tracker.sendException(parser.getDescription(thread.getName(), throwable), true);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Describes the root cause as "Class: message at frame {thread}", where frame is the first
     * frame outside the platform packages, or the top frame if there is none.
     */
    String getDescription(String threadName, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null) {
            description.append(": ").append(cause.getMessage());
        }
        StackTraceElement[] frames = cause.getStackTrace();
        StackTraceElement frame = frames.length > 0 ? frames[0] : null;
        for (StackTraceElement element : frames) {
            if (!isPlatformClass(element.getClassName())) {
                frame = element;
                break;
            }
        }
        if (frame != null) {
            description.append(" at ").append(frame.getClassName()).append('.')
                    .append(frame.getMethodName()).append(':').append(frame.getLineNumber());
        }
        description.append(" {").append(threadName).append('}');
        return description.toString();
    }

    private static boolean isPlatformClass(String className) {
        for (String prefix : PLATFORM_PACKAGES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
