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
import com.velnenor.smartconnect.hostapp.util.ViewUtils;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Central handler for incoming Intents.
 */
public class IncomingIntentDelegator {

    /**
     * The what code for messages posted to mHandler; other codes are ignored there.
     */
    private static final int COMMAND_EXT_INTENT = 0;

    /**
    * Handler used for handling intents in the host app that
    * originates from the extensions.
    */
    private final IntentThreadHandler mHandler;

    /**
    * The HandlerThread of the IntentThreadHandler.
    */
    private final HandlerThread mDelegatorThread;

    /**
     * This is the message pool that will be used to avoid allocation of MessageObj's
     * when delegating intents.
     */
    private final ThreadsafeMessageQueue mMessageQueue;

    /**
     * Table for delegating incoming Intents to handlers.
     */
    private final Hashtable<String, ExtensionIntentHandler> mIntentHandlers;

    /**
     * Creates the delegator, handling intents on the given handler thread.
     *
     * @param manager the extension manager.
     * @param context the context.
     * @param handlerThread the thread on which incoming intents are handled.
     */
    public IncomingIntentDelegator(final ExtensionManager manager,
            final Context context,
            final HandlerThread handlerThread) {
        // getLooper needs a started thread, so the handler thread must already be running.
        mDelegatorThread = handlerThread;
        mMessageQueue = new ThreadsafeMessageQueue();
        mHandler = new IntentThreadHandler(context, mDelegatorThread.getLooper(), mMessageQueue,
                WakeLockManager.getInstance(context));
        mIntentHandlers = new Hashtable<String, ExtensionIntentHandler>();
    }

    /**
     * Registers an ExtensionIntentHandler to handle specific Intents.
     * The action of an incoming Intent is matched with the action the handler handles.
     *
     * @param intentHandler The object to handle the incoming Intents.
     */
    public void register(final ExtensionIntentHandler intentHandler) {
        // Only one handler per action; registering a second one for the same action replaces the
        // first.
        mIntentHandlers.put(intentHandler.getIntentActionToHandle(), intentHandler);
    }

    /**
     * Method to delegate messages from other classes to this handler.
     * 
     * @param intent The Intent to delegate.
     * @return True if a handler was found for the Intent's action,
     * false otherwise.
     */
    public boolean delegateIntent(final Intent intent) {
        // Stays true only on the path that posts the message; every other path returns false.
        boolean result = true;

        ExtensionIntentInfo intentInfo = mMessageQueue.obtainMessageObj();
        String intentAction = intent.getAction();
        if (intentAction != null) {
            ExtensionIntentHandler intentHandler = mIntentHandlers.get(intentAction);
            if (intentHandler != null) {
                intentHandler.configureIntentInfo(intent, intentInfo);
                if (Dbg.v()) {
                    Dbg.v("Sending intentData to handler, action=%s.", intentAction);
                }

                // Ownership of intentInfo passes to the handler thread, which returns it to the
                // pool after handling.
                mHandler.sendMessage(
                        mHandler.obtainMessage(COMMAND_EXT_INTENT, intentInfo));

                return result;
            } else {
                if (Dbg.d()) {
                    Dbg.d("Skipped handling intent, no handler found for action=%s.",
                            intentAction);
                }
            }
        }

        return false;
    }

    /**
     * Called to terminate the delegator.
     */
    public synchronized void terminate()  {
        // quit discards messages still waiting, so delegated intents not yet handled never run.
        mDelegatorThread.quit();
    }

    /**
     * A pool of ExtensionIntentInfo shared by the delegating threads and the handler thread. The
     * lock guards the LinkedList, which is not thread-safe itself.
     */
    private static class ThreadsafeMessageQueue {
        private final LinkedList<ExtensionIntentInfo> mMessageObjectQueue =
                new LinkedList<ExtensionIntentInfo>();
        private final ReentrantLock mLock = new ReentrantLock();

        private ExtensionIntentInfo obtainMessageObj() {
            ExtensionIntentInfo obj;
            mLock.lock();
            try {
                // pop throws on an empty list, and that is the cue to allocate. The pool therefore
                // grows to the peak number of objects in flight.
                obj = mMessageObjectQueue.pop();
            } catch (NoSuchElementException e) {
                obj = new ExtensionIntentInfo();
            } finally {
                mLock.unlock();
            }
            return obj;
        }

        private void releaseMessageObj(final ExtensionIntentInfo obj) {
            if (obj != null) {
                mLock.lock();
                try {
                    // Cleared before pooling so the next obtainMessageObj gets a blank object.
                    obj.clear();
                    mMessageObjectQueue.add(obj);
                } finally {
                    mLock.unlock();
                }
            }
        }
    }

    private static class IntentThreadHandler extends Handler {
        private final ThreadsafeMessageQueue mMessageQueue;
        private final Context mContext;
        private final TimingLogger mTimingLogger;
        private final WakeLockManager mWakeLockManager;

        public IntentThreadHandler(final Context c,
                final Looper looper,
                final ThreadsafeMessageQueue messageQueue,
                final WakeLockManager wakeLock) {
            super(looper);
            mContext = c;
            mMessageQueue = messageQueue;
            mTimingLogger = new TimingLogger("CostanzaTimings", "handleIntent");
            mWakeLockManager = wakeLock;
        }

        @Override
        public void handleMessage(final Message msg) {
            try {
                // The wake lock is held for the whole handling and released in finally, even if
                // handling throws.
                mWakeLockManager.acquire(WakeLockManager.PowerUser.INCOMING_INTENT);

                ExtensionIntentInfo obj = (ExtensionIntentInfo) msg.obj;
                if (msg.what == COMMAND_EXT_INTENT) {
                    // Reset per message so the dump holds only this intent's split.
                    mTimingLogger.reset();

                    obj.handleIntent();

                    // Returned only after handleIntent has finished with it, because release
                    // clears it.
                    mMessageQueue.releaseMessageObj(obj);

                    ViewUtils.clearViewRootRunQueueIfNeeded();

                    mTimingLogger.addSplit("handleIntent");
                    mTimingLogger.dumpToLog();
                }
            } finally {
                mWakeLockManager.release(WakeLockManager.PowerUser.INCOMING_INTENT);
            }
        }
    }

}
