package com.velnenor.smartconnect.hostapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.velnenor.smartconnect.hostapp.Dbg;

/**
 * Helper that wraps the functionality of acquiring, refreshing and releasing a
 * wakelock with a timeout.
 */
public class PokeWakeLock {

    private Runnable mReleaseRunner;

    private final PowerManager.WakeLock mWakeLock;

    /**
     * Bound to the Looper of the constructing thread, so the timed release runs there.
     * Construction must happen on a Looper thread.
     */
    private final Handler mHandler = new Handler();

    private final long mTimeout;

    /**
     * Used for measurement.
     */
    private long mWakeLockStartTime;

    /**
     * Used for measurement.
     */
    private long mWakeLockTime;

    /**
     * Used for measurement.
     */
    private static long mTotalTime;

    /**
     * Constructor.
     *
     * @param context
     *            Application context.
     * @param timeout
     *            The timeout, doh.
     * @param tag
     *            The tag.
     */
    public PokeWakeLock(Context context, long timeout, String tag) {
        mTimeout = timeout;
        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    private void acquire() {
        // A non-null mReleaseRunner marks the lock as held by this helper, and release() clears
        // it.
        mReleaseRunner = new ReleaseRunner();
        mHandler.postDelayed(mReleaseRunner, mTimeout);
        mWakeLock.acquire();
        mWakeLockStartTime = System.currentTimeMillis();
    }

    /**
     * Poke the lock, will keep it up for the specified amount of ms and then
     * release.
     */
    public void poke() {
        // While already held, a poke only restarts the countdown, so the lock is acquired once per
        // cycle.
        if (mReleaseRunner != null) {
            mHandler.removeCallbacks(mReleaseRunner);
            mHandler.postDelayed(mReleaseRunner, mTimeout);
        } else {
            acquire();
        }
    }

    /**
     * Release the lock and stop the timer.
     */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mReleaseRunner = null;
        // The check lets release run without throwing when the lock is no longer held.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLockTime = (System.currentTimeMillis() - mWakeLockStartTime);
        // mTotalTime is static, so it sums over all instances.
        mTotalTime += mWakeLockTime;
        Dbg.w("PokeLock released after: " + mWakeLockTime +
                ". Total PokeLock estimate: " + mTotalTime);
    }

    private class ReleaseRunner implements Runnable {

        @Override
        public void run() {
            PokeWakeLock.this.release();
        }
    }

}
