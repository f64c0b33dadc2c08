package com.velnenor.smartconnect.hostapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Utility class for logging and error handling.
 */
public final class Dbg {

    static {
        // Runs in the static initializer, so the native method below is bound before the class is
        // first used.
        System.loadLibrary("protocol");
    }

    private static final String LOG_TAG = "Costanza";
    private static final String DEBUG_FILE = "costanza_debug";

    public static final String DEBUG_SHARED_PREFS_NAME = "DebugPreferences";
    public static final String DEBUG_SHARED_PREFS_DISABLE_AUTOMATIC_FOTA_KEY =
        "DISABLE_AUTOMATIC_FOTA";


    private static boolean sDebug = false;


    private Dbg() {
    }


    /**
     * Initializes the debug flag; debug logging is always disabled
     */
    public static void initDebugFlag(Context context) {
        // The context is ignored, so logging stays off until setDebugMode(true) is called.
        sDebug =  false;
    }


    /**
     * Changes execution mode of the app
     * @param debug if true then debug info will be printed
     */
    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    /**
     * Get current execution mode of the app
     * @return true if debug mode is on
     */
    public static boolean isDebugMode() {
        return sDebug;
    }

    /**
     * Returns true if debug mode is enabled
     * @return true if debug mode is enabled
     */
    public static boolean v() {
        // These no-argument checks guard log calls whose arguments cost something to build, as
        // Analytics does before reading resources.
        return sDebug;
    }

    /**
     * Returns true if debug mode is enabled
     * @return true if debug mode is enabled
     */
    public static boolean e() {
        return sDebug;
    }

    /**
     * Returns true if debug mode is enabled
     * @return true if debug mode is enabled
     */
    public static boolean w() {
        return sDebug;
    }

    /**
     * Returns true if debug mode is enabled
     * @return true if debug mode is enabled
     */
    public static boolean d() {
        return sDebug;
    }

    /**
     * Each single-message overload logs only in debug mode. It returns the flag, so the result
     * tells whether the message was written.
     */
    public static boolean v(String s) {
        if (sDebug) {
            Log.v(LOG_TAG, s);
        }
        return sDebug;
    }

    public static boolean e(String s) {
        if (sDebug) {
            Log.e(LOG_TAG, s);
        }
        return sDebug;
    }

    public static boolean e(Throwable e) {
        if (sDebug) {
            Log.e(LOG_TAG, "", e);
        }
        return sDebug;
    }

    public static boolean e(String s, Throwable tr) {
        if (sDebug) {
            Log.e(LOG_TAG, s, tr);
        }
        return sDebug;
    }

    public static boolean w(String s) {
        if (sDebug) {
            Log.w(LOG_TAG, s);
        }
        return sDebug;
    }

    public static boolean w(String s, Throwable tr) {
        if (sDebug) {
            Log.w(LOG_TAG, s, tr);
        }
        return sDebug;
    }

    public static boolean d(String s) {
        if (sDebug) {
            Log.d(LOG_TAG, s);
        }
        return sDebug;
    }

    public static boolean d(String s, Throwable tr) {
        if (sDebug) {
            Log.d(LOG_TAG, s, tr);
        }
        return sDebug;
    }

    /**
     * A call like d("text") binds to d(String), not here, because Java prefers non-varargs
     * overloads. Likewise e("msg", throwable) goes to e(String, Throwable). Formatting runs only
     * in debug mode.
     */
    public static void v(String formatString, Object... args) {
        if (sDebug) {
            Log.v(LOG_TAG, format(formatString, args));
        }
    }

    public static void d(String formatString, Object... args) {
        if (sDebug) {
            Log.d(LOG_TAG, format(formatString, args));
        }
    }

    public static void w(String formatString, Object... args) {
        if (sDebug) {
            Log.w(LOG_TAG, format(formatString, args));
        }
    }

    public static void e(Throwable e, String formatString, Object... args) {
        if (sDebug) {
            Log.e(LOG_TAG, format(formatString, args), e);
        }
    }

    public static void e(String formatString, Object... args) {
        if (sDebug) {
            Log.e(LOG_TAG, format(formatString, args));
        }
    }

    public static String getLogHeader() {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        // An empty thread name would give a bare ": ". The numeric id stands in, so thread 12
        // gives "12: ".
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(thread.getId());
        }
        return name + ": ";
    }

    private static String format(String formatString, Object... args) {
        // A null Locale means no localization, so numbers format the same whatever the device
        // locale.
        return String.format((Locale) null, formatString, args);
    }

    /**
     * setDebugMode does not call this, so the native library's logging is switched separately from
     * sDebug.
     */
    static native void setDebugLogsEnabled(boolean enable);
}
