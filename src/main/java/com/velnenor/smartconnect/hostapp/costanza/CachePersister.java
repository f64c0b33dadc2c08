/*
 * Batches cache writes: update() registers a Persistable by name and schedules one delayed write
 * on a dedicated background looper thread. Later updates for that name are ignored until the write
 * finishes and removes the entry. While the control extension stack is non-empty and not paused,
 * the write is postponed in 30 s steps. reset() drops every pending entry and every queued write.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.smartconnect.hostapp.costanza.db.CacheFileStorage;
import com.velnenor.smartconnect.hostapp.costanza.db.Persistable;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;

import java.util.concurrent.ConcurrentHashMap;

public class CachePersister implements PersistableObserver {

    /**
     * 30 s in milliseconds (1000 * 30 = 30000).
     */
    private static final long CACHE_PERSISTANCE_DELAY = 1000 * 30;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final CacheFileStorage mPersister;
    private final ConcurrentHashMap<String, Persistable> mPersistables = new ConcurrentHashMap<String, Persistable>(3);
    private final ControlExtensionStack mControlExtensionStack;

    public CachePersister(CacheFileStorage persister, ControlExtensionStack controlExtensionStack) {
        mPersister = persister;
        mThread = new HandlerThread("CachePersistanceThread");
        mThread.setPriority(Thread.NORM_PRIORITY - 1);
        // The thread must be started before getLooper(), which waits until its looper exists.
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mControlExtensionStack = controlExtensionStack;
    }

    @Override
    public void update(Persistable p) {
        final String name = p.persistableName();
        // Check and insert are locked together so that two callers with the same name cannot both
        // schedule a write.
        synchronized (mPersistables) {
            if (!mPersistables.containsKey(name)) {
                mPersistables.put(name, p);
                // The runnable keeps this first instance, and a later update() with the same name
                // does not replace it.
                mHandler.postDelayed(new PersistCachesRunnable(p), CACHE_PERSISTANCE_DELAY);
            }
        }
    }

    public void reset() {
        synchronized (mPersistables) {
            mPersistables.clear();
        }

        //Remove all outstanding persisting requests
        mHandler.removeCallbacksAndMessages(null);
    }

    private class PersistCachesRunnable implements Runnable {

        private final Persistable mPersistable;

        public PersistCachesRunnable(Persistable p) {
            mPersistable = p;
        }

        @Override
        public void run() {
            //control extensions are active, so schedule another persist later
            if (!mControlExtensionStack.isEmpty() && !mControlExtensionStack.isPaused()) {
                // Reposts this same runnable, so the write is deferred by another 30 s.
                mHandler.postDelayed(this, CACHE_PERSISTANCE_DELAY);
                return;
            }

            //write cache to file
            mPersister.persist(mPersistable);

            //remove reference to stored cache
            synchronized (mPersistables) {
                // Removal happens after the write, so an update() that arrives during persist()
                // still finds the name and schedules nothing.
                mPersistables.remove(mPersistable.persistableName());
            }
        }
    }
}
