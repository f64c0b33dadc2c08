package com.velnenor.smartconnect.hostapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.velnenor.smartconnect.hostapp.Dbg;

/**
 * Class that handles wake locks. The different parts of the
 * app should call acquire when they need the wake lock. Once the different
 * parts are done doing stuff they should call release. These two methods are
 * reference counted. This means that lets say that in scenario where
 * acquire has been called three times, and release only in two, the wake lock is
 * still held. As soon as all methods have been paired a release is done the
 * phone can go to sleep.
 */
public class WakeLockManager {

    private final PowerManager.WakeLock mWakeLock;

    /**
     * Created on the first getInstance call. Later calls ignore their context argument.
     */
    private static WakeLockManager instance;

    /**
     * For debugging purposes, enables the wake lock logs.
     */
    private static boolean WAKELOCK_LOGS = false;

    /**
     * Shared by the poke lock and the cleanup timer.
     */
    private static final long WAKELOCK_TIMEOUT = 2000; //2s

    private final PokeWakeLock mPokeWakeLock;

    private final Handler mHandler;

    private final String mTag = "SmartWatch2Manager";

    /**
     * For debugging purposes.
     */
    private long mTotalTime;

    /**
     * Enum class representing all power users in the framework. Each user has a flag
     * telling whether it may acquire and release the wake lock.
     */
    public enum PowerUser {
        NONE(true, "None"),
        CLEANUP(true, "Cleanup"),
        /**
         * isOn is final, so POKE never acquires or releases, and poke() does nothing.
         */
        POKE(false, "Poke"),  // Disabled by default
        SMART_CONNECT_CHANGE(true, "SmartConnect change"),
        CONTROL_INTENT(true, "Control intent"),
        INCOMING_INTENT(true,"Incoming intent"),
        OUTGOING_INTENT(true, "Outgoing intent"),
        INCOMING_MESSAGE(true, "Incoming message"),
        OUTGOING_MESSAGE(true, "Outoing message"),
        RENDERER(true, "Renderer");

        public final boolean isOn;
        public final String tag;
        /**
         * One start time per user, shared process-wide. A second acquire by the same user
         * overwrites it.
         */
        public long wakeLockStartTime;

        PowerUser(boolean isOn, String tag) {
            this.isOn = isOn;
            this.tag = tag;
        }
    }

    /**
     * The runnable that release wakelock.
     */
    private final Runnable mReleaser = new Runnable() {
        @Override
        public void run() {
            // Drops one reference each time it fires, which is why CLEANUP must stay on.
            release(PowerUser.CLEANUP);
        }
    };

    /**
     * Private constructor. Singleton
     * 
     * @param context
     *            the application context.
     */
    private WakeLockManager(Context context) {
        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mPokeWakeLock = new PokeWakeLock(context, WAKELOCK_TIMEOUT, mTag);
        mWakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // Each acquire needs a matching release, and isHeld stays true until the count reaches 0.
        mWakeLock.setReferenceCounted(true);
        // Bound to the Looper of the thread that first calls getInstance, and the cleanup timer
        // runs there.
        mHandler = new Handler();
    }

    /**
     * Get method for the wake lock manager. Singleton-stylee.
     * 
     * @param context
     *            the application context.
     * @return The wake lock manager instance.
     */
    public static WakeLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new WakeLockManager(context);
        }
        return instance;
    }

    public void acquire() {
        acquire(PowerUser.NONE);
    }

    public void acquire(PowerUser powerUser) {
        // Users with isOn false skip both acquire and release, so their calls stay paired.
        if (powerUser.isOn) {
            powerUser.wakeLockStartTime = System.currentTimeMillis();
            // Each acquire restarts the 2 s timer. Example: three acquires with no release drop to
            // 2 at 2 s, 1 at 4 s and 0 at 6 s, because release reposts while the lock is still
            // held.
            mHandler.removeCallbacks(mReleaser);
            mHandler.postDelayed(mReleaser, WAKELOCK_TIMEOUT);
            mWakeLock.acquire();
            if (Dbg.d() && WAKELOCK_LOGS) {
                Dbg.v("Wake lock aquired for: " + powerUser.tag);
            }
        } else if (Dbg.d() && WAKELOCK_LOGS) {
            Dbg.v("Wake lock not aquired. Power policy for: " + powerUser.tag + " is : " + powerUser.isOn);
        }
    }

    public void release() {
        release(PowerUser.NONE);
    }

    public synchronized void release(PowerUser powerUser) {
        if (powerUser.isOn) {
            // Skips the release once the cleanup timer has drained the count, since releasing an
            // unheld counted lock throws.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
                if (Dbg.d() && WAKELOCK_LOGS) {
                    long wakeLockTime = 0;
                    // 0 marks a start time already consumed by an earlier logged release, so 0 ms
                    // is added.
                    if (powerUser.wakeLockStartTime != 0) {
                        wakeLockTime = (System.currentTimeMillis() - powerUser.wakeLockStartTime);
                        powerUser.wakeLockStartTime = 0;
                    }
                    mTotalTime += wakeLockTime;
                    Dbg.d(powerUser.tag + " releasing after: " + wakeLockTime +
                            ". Total cumilative wakelock estimate: " + mTotalTime +
                            " Still held: " + mWakeLock.isHeld());
                }
                // Keeps the cleanup timer running while references remain.
                if (mWakeLock.isHeld() && mHandler != null) {
                    mHandler.removeCallbacks(mReleaser);
                    mHandler.postDelayed(mReleaser, WAKELOCK_TIMEOUT);
                }
            } else if (Dbg.d() && WAKELOCK_LOGS) {
                Dbg.d(powerUser.tag + " Not releasing, not held. Total cumilative wakelock estimate: "
                        + mTotalTime + " Still held: " + mWakeLock.isHeld());
            }
        } else if (Dbg.d() && WAKELOCK_LOGS) {
            Dbg.v("Wake lock not released. Power policy for: " + powerUser.tag + " is : " + powerUser.isOn);
        }
    }

    public void poke() {
        if (PowerUser.POKE.isOn) {
            mPokeWakeLock.poke();
        }
    }
}
