/*
 * Routes incoming intents by their action to registered handlers and runs the handling on a
 * background thread supplied by the caller. delegateIntent takes a reusable ExtensionIntentInfo
 * from a locked pool, lets the handler registered for the intent's action fill it, and posts it to
 * a Handler bound to that thread's looper. On the thread, IntentThreadHandler runs handleIntent
 * while holding a wake lock, times the call, and returns the info object to the pool. Intents
 * whose action has no registered handler are skipped, and terminate stops the thread.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.TimingLogger;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ExtensionIntentHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ExtensionIntentInfo;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

public class ExtensionIntentDelegator {

    /**
     * Message code checked in handleMessage; it is the only `what` value this class sends.
     */
    private static final int COMMAND_EXT_INTENT = 0;

    private final HandlerThread mDelegatorThread;
    private final IntentThreadHandler mHandler;
    private final ThreadsafeMessageQueue mMessageQueue;
    /**
     * Maps an intent action to its handler; Hashtable methods are synchronized, so register and
     * delegateIntent may run on different threads without extra locking.
     */
    private final Hashtable<String, ExtensionIntentHandler> mIntentHandlers;

    /**
     * The delegator thread must already be started, because getLooper only yields a looper for a
     * running HandlerThread.
     */
    public ExtensionIntentDelegator(ExtensionManager extMan, Context ctx, HandlerThread delegatorThread) {
        mDelegatorThread = delegatorThread;
        mMessageQueue = new ThreadsafeMessageQueue();
        mHandler = new IntentThreadHandler(
                mDelegatorThread.getLooper(),
                mMessageQueue,
                WakeLockManager.getInstance(ctx));
        mIntentHandlers = new Hashtable<String, ExtensionIntentHandler>();
    }

    public void register(ExtensionIntentHandler extIntentHandler) {
        // One handler per action: registering a second handler for the same action replaces the
        // first, and a null action makes Hashtable throw.
        mIntentHandlers.put(extIntentHandler.getIntentActionToHandle(), extIntentHandler);
    }

    /**
     * Delegate the intent to the registered extension intent handler, if such exists. If the
     * intent has been delegated successfully, true is returned.
     *
     * @return boolean - true if intent was delegated.
     */
    public boolean delegateIntent(Intent i) {
        boolean wasIntentDelegated = false;
        // The pooled object is taken before the action is checked, so it is obtained even when
        // nothing is delegated.
        ExtensionIntentInfo intentInfo = mMessageQueue.obtainMessageObj();
        String intentAction = i.getAction();

        // An intent without an action is never delegated and yields false.
        if (intentAction != null) {
            ExtensionIntentHandler handler = mIntentHandlers.get(intentAction);
            if (handler != null) {
                handler.configureIntentInfo(i, intentInfo);
                if (Dbg.v()) {
                    Dbg.v("Sending intentData to handler, action=%s.", intentAction);
                }
                // The message is only queued here, so true means handed to the delegator thread,
                // not already handled; handleIntent runs later on that thread.
                mHandler.sendMessage(mHandler.obtainMessage(COMMAND_EXT_INTENT, intentInfo));
                wasIntentDelegated = true;
            } else if (Dbg.d()) {
                Dbg.d("Skipped handling intent, no handler found for action=%s.", intentAction);
            }
        }
        return wasIntentDelegated;
    }

    public synchronized void terminate() {
        // Looper.quit stops the thread's loop, and messages still waiting in the queue are not
        // delivered.
        mDelegatorThread.quit();
    }

    private static class IntentThreadHandler extends Handler {

        private final ThreadsafeMessageQueue mMessageQueue;
        private final TimingLogger mTimingLogger;
        /**
         * Shared instance obtained through WakeLockManager.getInstance in the outer constructor.
         */
        private WakeLockManager mWakeLockManager;

        public IntentThreadHandler(Looper looper, ThreadsafeMessageQueue msgQueue, WakeLockManager wm) {
            super(looper);
            mMessageQueue = msgQueue;
            mTimingLogger = new TimingLogger("CostanzaTimings", "handleIntent");
            mWakeLockManager = wm;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The wake lock covers the whole message, and the finally block releases it even
                // if handleIntent throws.
                mWakeLockManager.acquire(WakeLockManager.PowerUser.INCOMING_INTENT);
                ExtensionIntentInfo extIntentInfo = (ExtensionIntentInfo)msg.obj;
                switch (msg.what) {
                    case COMMAND_EXT_INTENT:
                        // Reset starts a fresh measurement for each intent, so the split covers
                        // handleIntent plus returning the object to the pool.
                        mTimingLogger.reset();
                        extIntentInfo.handleIntent();
                        // Released only after handleIntent finishes, because releasing clears the
                        // object and would wipe data still in use.
                        mMessageQueue.releaseMessageObj(extIntentInfo);
                        mTimingLogger.addSplit("handleIntent");
                        mTimingLogger.dumpToLog();
                        break;
                }
            } finally {
                mWakeLockManager.release(WakeLockManager.PowerUser.INCOMING_INTENT);
            }
        }
    }

    /**
     * Pool of reusable ExtensionIntentInfo objects, guarded by a lock.
     */
    private static class ThreadsafeMessageQueue {

        private final LinkedList<ExtensionIntentInfo> mMessageObjectQueue;
        private final ReentrantLock mLock;

        public ThreadsafeMessageQueue() {
            mMessageObjectQueue = new LinkedList<ExtensionIntentInfo>();
            mLock = new ReentrantLock();
        }

        /**
         * Reuses a pooled object when one exists, otherwise builds a new one; the lock is needed
         * because callers of delegateIntent take objects while the delegator thread returns them.
         */
        private ExtensionIntentInfo obtainMessageObj() {
            mLock.lock();
            try {
                // LinkedList.pop throws NoSuchElementException on an empty list, which the catch
                // absorbs so control falls through to creating a new object.
                return mMessageObjectQueue.pop();
            } catch (NoSuchElementException e) {
                // Pool is empty, a new object is created below.
            } finally {
                mLock.unlock();
            }
            return new ExtensionIntentInfo();
        }

        private void releaseMessageObj(ExtensionIntentInfo extIntentInfo) {
            if (extIntentInfo != null) {
                mLock.lock();
                try {
                    // Cleared before going back into the pool so data from one intent does not
                    // leak into the next one that reuses the object.
                    extIntentInfo.clear();
                    mMessageObjectQueue.add(extIntentInfo);
                } finally {
                    mLock.unlock();
                }
            }
        }
    }
}
