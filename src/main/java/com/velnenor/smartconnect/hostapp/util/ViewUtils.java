/*
 * Removes pending View.post work held for the calling non-main thread by reading the platform's
 * ViewRootImpl.sRunQueues field through reflection and invoking its remove method. The looked-up
 * value is cached per thread and the method globally, and each skip or exception bumps a shared
 * counter so attempts stop once it passes the limit.
 */
package com.velnenor.smartconnect.hostapp.util;

import android.os.Looper;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {
    private static ThreadLocal<Object> sRunQueues;
    private static Method sRunQueueRemoveMethods;
    private static final int MAX_RUNQUEUE_REMOVE_FAILURES = 10;
    /**
     * Starts at 0 and clearing runs while it is at most 10, so after 11 failures the method does
     * nothing.
     */
    private static int sRunQueueRemoveFailureCounter;

    static {
        sRunQueues = new ThreadLocal<Object>();
    }

    /*
     * Makes sure any View.post* that has been called on this thread gets removed
     * This will prevent any leaks caused by the messages stored in the queue
     */
    public static void clearViewRootRunQueueIfNeeded() {
        // Calls on the main thread are logged and never clear anything.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (Dbg.d()) {
                Dbg.e("ViewUtils: Not clearing queue, running on main thread");
            }
        } else if (sRunQueueRemoveFailureCounter <= MAX_RUNQUEUE_REMOVE_FAILURES) {
            try {
                Method runQueueRemoveMethod = sRunQueueRemoveMethods;
                Object runQueue = sRunQueues.get();
    
                // The lookup is repeated whenever either cached piece is missing.
                if (runQueueRemoveMethod == null || runQueue == null) {
                    final String sClassName = "android.view.ViewRootImpl";
                    final String sFieldName = "sRunQueues";
                    Class<?> clz = Class.forName(sClassName);
                    Field declaredField = clz.getDeclaredField(sFieldName);
                    declaredField.setAccessible(true);
                    // Reading with a null receiver works only for a static field; remove is then
                    // looked up as a public no-argument method of the value's runtime class.
                    runQueue = declaredField.get(null);
                    sRunQueues.set(runQueue);
    
                    if (runQueue != null) {
                        Class<?> runQueueClass = runQueue.getClass();
                        runQueueRemoveMethod = runQueueClass.getMethod("remove");
                        sRunQueueRemoveMethods = runQueueRemoveMethod;
                    }
                }
    
                if (runQueueRemoveMethod != null && runQueue != null) {
                    runQueueRemoveMethod.invoke(runQueue);
                    if (Dbg.v()) {
                        Dbg.v("Cleared RunQueue.");
                    }
                } else {
                    // A null field value counts as a failure, so a later call on this thread tries
                    // the lookup again.
                    sRunQueueRemoveFailureCounter++;
                    if (Dbg.v()) {
                        Dbg.v("Skipped clearing RunQueue.");
                    }
                }
            } catch (Exception e) {
                // Any reflective error, such as a missing class or field, is logged and counted as
                // a failure.
                Dbg.e(e, "Failed clearing RunQueue.");
                sRunQueueRemoveFailureCounter++;
            }
        }
    }

}
