package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;

/**
 * Implementation of CidProvider interface. The concrete implementation of storing cids is hidden
 * behind this implementation.
 */
public class CidProviderImpl implements CidProvider {
    /** Key to store the next available cid */
    private static final String NEXT_AVAILABLE_CID_KEY = "next_available_cid_key";

    /**
     * The amount of integers we reserve each time we have to get a new pool of them.
     * If the host application is terminated, the unused cids of the current pool
     * remain unused.
     */
    private static final int CID_POOL_SIZE = 10;

    /** The cid we should return if {@link #getNewCid()} is called */
    private int mNextCid = 0;

    /**
     * The last available cid in the current pool
     */
    private int mPoolEndCid = 0;

    /**
     * SharedPreferences used to store the result.
     */
    private final SharedPreferences mPreferences;
    private final Context mContext;

    /**
     * Default constructor. Reads the next available cid from the default shared preferences.
     *
     * @param context the context of the application
     */
    public CidProviderImpl(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The stored value is one past the end of the last allocated pool. After a restart, cids
        // left unused in the previous pool are skipped, never reissued.
        mNextCid = mPreferences.getInt(NEXT_AVAILABLE_CID_KEY, CID_START_VALUE);
        allocateCids();
    }

    @Override
    public synchronized int getNewCid() {
        return getCidRange(1);
    }

    @Override
    public synchronized void reset() {
        mNextCid = CID_START_VALUE;
        mPoolEndCid = 0;
        // A pool end of 0 makes the next getCidRange allocate a fresh pool. It returns
        // CID_START_VALUE and pools from the value after it.
        storeCid(CID_START_VALUE);
    }

    /**
     * Allocates a pool of cids for this session
     */
    private void allocateCids() {
        // Example: with mNextCid 0x00100005, the pool ends at 0x0010000F and 0x00100010 is stored.
        // Summed in long: an int pool end past CID_MAX_VALUE would wrap around to a negative value.
        if ((long) mNextCid + CID_POOL_SIZE > CID_MAX_VALUE) {
            if (Dbg.d()) {
                Dbg.d("CidProviderImpl: We are out of Cids! Resetting host application");
            }
            CostanzaHostApplication hostApp = (CostanzaHostApplication) mContext
                    .getApplicationContext();
            hostApp.requestTotalReset();
            // Set next cid to first of the range
            mNextCid = CID_START_VALUE;
        }
        mPoolEndCid = mNextCid + CID_POOL_SIZE;
        // Stored before any cid of the new pool is handed out, so a restart cannot hand out the
        // same cid again.
        storeCid(mPoolEndCid + 1);
    }

    /**
     * Stores a cid to the shared preferences.
     *
     * @param nextCidToStore the cid we should use next
     */
    private void storeCid(int nextCidToStore) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(NEXT_AVAILABLE_CID_KEY, nextCidToStore);
        edit.apply();
    }

    @Override
    public int getReserved(ReservedCid reservedCid) {
        // Computed, never stored, so reserved cids stay the same across resets and restarts.
        return CID_MIN_VALUE + reservedCid.ordinal();
    }

    @Override
    public synchronized int getCidRange(int cidCount) {
        // Returns the current value and advances by cidCount. If that crosses the pool end, the
        // new pool starts from the advanced value, so the returned range stays contiguous and is
        // covered by the stored value.
        int newCid = mNextCid;
        mNextCid += cidCount;

        if (mNextCid > mPoolEndCid) {
            allocateCids();
        }

        return newCid;
    }
}
