package com.velnenor.smartconnect.hostapp.costanza.res;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.PersistableObserver;
import com.velnenor.smartconnect.hostapp.costanza.db.Persistable;
import com.velnenor.smartconnect.hostapp.costanza.db.PersistableObserverObservable;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Tracks Costanza resources and their references to other Costanza resources.
 */
public class CidReferenceTracker implements Persistable {

    /**
     * This maps each referring CID to the CIDs it references. Arrays are kept sorted because
     * findReferences uses binarySearch on them.
     */
    private final SparseArray<Integer[]> mReferences = new SparseArray<Integer[]>();
    /**
     * This holds, for each CID, how many reference arrays contain it. Entries stay after reaching
     * zero until they are popped or removed.
     */
    private final SparseIntArray mReferenceCount = new SparseIntArray();
    private final PersistableObserverObservable mObservable = new PersistableObserverObservable();
    /** Cid reference tracker name */
    private final String mCidTrackerName;
    private static final String DEFAULT_TRACKER_NAME = "default";
    private static final String CID_TRACKER_NAME_PREFIX = "cid_tracker_";

    /**
     * Creates a new CidReferenceTracker with a given name.
     * @param trackerName The name of the CID reference tracker.
     */
    public CidReferenceTracker(String trackerName) {
        mCidTrackerName = trackerName;
    }

    /**
     * Creates a new CidReferenceTracker with default name.
     * @see CidReferenceTracker(String trackerName)
     */
    public CidReferenceTracker() {
        this(DEFAULT_TRACKER_NAME);
    }

    /**
     * Puts a CID in the reference tracker.
     * @param cid The Costanza resource id to store.
     * @param referencedCid The resource id referenced by cid.
     */
    public synchronized void put(int cid, int referencedCid) {
        put(cid, new Integer[] {referencedCid});
    }

    /**
     * Puts a range CIDs in the reference tracker.
     * @param cid The Costanza resource id to store.
     * @param cidRangeFirst The first id referenced by cid.
     * @param cidRangeLast The last id referenced by cid.
     */
    public synchronized void put(int cid, int cidRangeFirst, int cidRangeLast) {
        // The range is inclusive: 5..7 gives {5, 6, 7}. A last value of first - 1 gives an empty
        // array, and anything lower throws on the negative size.
        Integer[] intArray = new Integer[cidRangeLast - cidRangeFirst + 1];
        int cidInRange = cidRangeFirst;
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = cidInRange + i;
        }

        put(cid, intArray);
    }

    /**
     * Puts a range CIDs in the reference tracker.
     * @param cid The Costanza resource id to store.
     * @param referencedCids The list of ids referenced by cid.
     */
    public synchronized void put(int cid, List<Integer> referencedCids) {
        put(cid, referencedCids.toArray(new Integer[referencedCids.size()]));
    }

    /**
     * Puts a range CIDs in the reference tracker.
     * @param cid The Costanza resource id to store.
     * @param referencedCids The array of ids referenced by cid.
     */
    public synchronized void put(int cid, Integer[] referencedCids) {
        // This sorts the caller's array in place. Sorting is needed for both the equality test and
        // binarySearch. Unchanged references are already counted and stay as they are.
        Arrays.sort(referencedCids);
        Integer[] oldReferencedCids = mReferences.get(cid);
        if (!Arrays.equals(oldReferencedCids, referencedCids)) {
            decreaseOldReferenceCounts(oldReferencedCids);
            putInternal(cid, referencedCids);
        }

        notifyObserver();
    }

    private synchronized void putInternal(int cid, Integer[] referencedCids) {
        mReferences.put(cid, referencedCids);
        for (int referencedCid : referencedCids) {
            // SparseIntArray.get returns 0 for a missing key, so the first reference creates a
            // count of 1.
            int newCount = mReferenceCount.get(referencedCid) + 1;
            mReferenceCount.put(referencedCid, newCount);
        }
    }

    /**
     * Removes all reference entries regarding a certain CID.
     *
     * Removing a CID from the resource tracker will also cause a decrement of the reference count
     * for all the CID's referenced by the CID to be removed.<br>
     * References from other CIDs to the removed cid will remain unchanged.
     *
     * @param cid The CID to remove and to not count any more.
     * @return the number of references from other CIDs to the removed CID.
     */
    public synchronized int remove(int cid) {
        Integer[] references = mReferences.get(cid);
        decreaseOldReferenceCounts(references);

        mReferences.remove(cid);
        // The count of references to this CID is read before deleting it, because it is the return
        // value. References held by other CIDs are left untouched.
        int referenceCount = mReferenceCount.get(cid);
        mReferenceCount.delete(cid);

        notifyObserver();
        return referenceCount;
    }

    /**
     * Removes the reference counting entry of a certain CID.
     * Note that no decrement of other CIDs is done.
     * @param cid The cid to remove from reference tracking.
     */
    private synchronized void removeUnreferenced(int cid) {
        // get yields 0 for a missing key, so the delete also runs then. Negative counts are left
        // in place.
        if (mReferenceCount.get(cid) >= 0) {
            mReferenceCount.delete(cid);
        }
    }

    /**
     * Finds all CIDs referencing a specific CID.
     * @param cid The referenced CID.
     * @param referencingCids List of the CIDs referring to cid.
     */
    public synchronized void findReferences(int cid, List<Integer> referencingCids) {
        int referingCid;
        for (int i = 0; i < mReferences.size(); i++) {
            referingCid = mReferences.keyAt(i);
            Integer[] referencedCids = mReferences.valueAt(i);
            if (Arrays.binarySearch(referencedCids, cid) >= 0) {
                referencingCids.add(referingCid);
            }
        }
    }

    /**
     * Pops CIDs whose reference count is zero and removes them from reference counting.
     * @param unreferencedCids List that the unreferenced CIDs are added to.
     */
    public synchronized void popUnreferencedCids(List<Integer> unreferencedCids) {
        // Matches are collected before any delete, since deleting while walking by index would
        // shift entries. Negative CIDs are never reported.
        for (int i = 0; i < mReferenceCount.size(); i++) {
            int cid = mReferenceCount.keyAt(i);
            int refCount = mReferenceCount.valueAt(i);
            if (refCount == 0 && cid >= 0) {
                unreferencedCids.add(cid);
            }
        }

        // Every CID in the list is removed from counting, including any the caller placed there
        // beforehand.
        for (int unreferencedCid : unreferencedCids) {
            removeUnreferenced(unreferencedCid);
        }

        notifyObserver();
    }

    /**
     * Decrements the reference counts of the old referenced CIDs.
     */
    private void decreaseOldReferenceCounts(Integer[] oldReferencedCids) {
        if (oldReferencedCids != null) {
            int referencedCid;
            for (int index = 0; index < oldReferencedCids.length; index++) {
                referencedCid = oldReferencedCids[index];
                // A CID with no count entry reads as 0, so its count becomes -1 here.
                int newCount = mReferenceCount.get(referencedCid) - 1;

                mReferenceCount.put(referencedCid, newCount);
            }
        }
    }

    /**
     * Resets the cid tracker
     */
    public void reset() {
        // Observers are not notified of a reset.
        mReferenceCount.clear();
        mReferences.clear();
    }

    /**
     * @return The number of referenced resources in the CID reference tracker, 0 or greater.
     */
    public int referencedResources() {
        // This counts every key in the count table, including CIDs whose count is zero or below.
        return mReferenceCount.size();
    }

    /**
     * @return CID of the next unreferenced resource, or -1 if there is none.
     */
    public int getNextUnreferencedResource() {
        int cid;
        int refCount;
        // SparseIntArray keeps keys in ascending order, so this returns the lowest non-negative
        // CID whose count is zero.
        for (int i = 0; i < mReferenceCount.size(); i++) {
            cid = mReferenceCount.keyAt(i);
            refCount = mReferenceCount.valueAt(i);
            if (refCount == 0 && cid >= 0) {
                return cid;
            }
        }

        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(":\nReferences:\n");
        int referingCid;
        Integer[] references;
        for (int i = 0; i < mReferences.size(); i++) {
            referingCid = mReferences.keyAt(i);
            references = mReferences.get(referingCid);

            sb.append(intToHexStr(referingCid)).append("(").append(mReferenceCount.get(referingCid))
                    .append(")").append(" => ").append(ArrayUtils.integerArraytoHexString(references))
                    .append("\n");
        }

        sb.append("\nReference counts:\n");
        int referencedCid;
        Integer count;
        for (int i = 0; i < mReferenceCount.size(); i++) {
            referencedCid = mReferenceCount.keyAt(i);
            count = mReferenceCount.get(referencedCid);

            sb.append(intToHexStr(referencedCid)).append("(").append(count).append(")").append("\n");
        }

        return sb.toString();
    }

    private String intToHexStr(int value) {
        return String.format("0x%08x", value);
    }

    @Override
    public String persistableName() {
        return CID_TRACKER_NAME_PREFIX + mCidTrackerName;
    }

    @Override
    public synchronized void persist(DataOutputStream outputStream) throws IOException {
        // The format per entry is the referring CID, the array length, then each referenced CID.
        // Counts are not written and are rebuilt on load.
        for (int i = 0; i < mReferences.size(); i++) {
            int referingCid = mReferences.keyAt(i);
            Integer[] referencedCids = mReferences.valueAt(i);

            outputStream.writeInt(referingCid);
            outputStream.writeInt(referencedCids.length);
            for (Integer referencedCid : referencedCids) {
                outputStream.writeInt(referencedCid);
            }
        }

        if (Dbg.v()) {
            Dbg.v("Persisted: %s", toString());
        }
    }

    @Override
    public void loadPersistedState(DataInputStream inputStream) throws IOException {
        int referingCid;
        int size;
        // Entries are read until the stream reports nothing available, and are added to the
        // current state without clearing it. Observers are not notified. CIDs that nothing
        // references get no count entry back.
        while (inputStream.available() > 0) {
            referingCid = inputStream.readInt();
            size = inputStream.readInt();
            Integer[] referencedCids = new Integer[size];
            for (int index = 0; index < referencedCids.length; index++) {
                referencedCids[index] = inputStream.readInt();
            }

            putInternal(referingCid, referencedCids);
        }
    }

    /**
     * Adds a new {@link PersistableObserver}, that will get notified on changes of the reference
     * tracker.
     *
     * @param observer The observer to add.
     */
    public void addObserver(PersistableObserver observer) {
        mObservable.registerObserver(observer);
    }

    private void notifyObserver() {
        mObservable.notifyObservers(this);
    }

    /**
     * Removes invalid reference entries from the reference tracker.
     * These entries are references from CIDs that no longer exist in the resource cache.
     * @param resCache Resource cache to check CIDs against.
     */
    public synchronized void removeInvalidReferences(ResourceCache resCache) {
        int referingCid;
        // Iterate backwards, since removing an entry shifts the indices of the following ones
        for (int i = mReferences.size() - 1; i >= 0; i--) {
            referingCid = mReferences.keyAt(i);
            if (!resCache.contains(referingCid)) {
                // Each remove decrements the counts of what that CID referenced and notifies
                // observers once.
                remove(referingCid);
            }
        }
    }
}
