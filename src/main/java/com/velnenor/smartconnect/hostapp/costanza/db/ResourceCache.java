package com.velnenor.smartconnect.hostapp.costanza.db;

import android.annotation.SuppressLint;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.PersistableObserver;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSendStatusListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Cache of sent resources, looked up by CID or by MD5 checksum.
 */
public class ResourceCache implements Persistable, ResourceSendStatusListener {

    /**
     * 32000 rounds up to a 32768-slot table, so neither map rehashes before 24576 entries (0.75
     * load factor).
     */
    private static final int INITIAL_CAPACITY = 32000;
    private static final int INITIAL_MISSING_ACK_RESOURCES = 1000;
    private static final String DEFAULT_RESOURCE_CATEGORY = "default";
    private static final String RESOURCE_CACHE_NAME_PREFIX = "res_cache_";

    /**
     * Constant for no remote ID.
     */
    public static final int NO_REMOTE_ID = -1;

    /**
     * Keyed by the CachedResource itself, which equals another by its checksum alone. findCid
     * depends on that, because it probes with a resource whose cid and remote ID are both
     * NO_REMOTE_ID. A later put with an equal checksum replaces the earlier entry here, while the
     * earlier CID stays in mCachedResourcesByCid.
     */
    /** holds all the cached resources identified by their checksum */
    private final HashMap<CachedResource, CachedResource> mCachedResourcesByHash =
            new HashMap<CachedResource, CachedResource>(INITIAL_CAPACITY);
    @SuppressLint("UseSparseArrays")
    /** holds all the cached resources identified by their CID*/
    private final HashMap<Integer, CachedResource> mCachedResourcesByCid =
            new HashMap<Integer, CachedResource>(INITIAL_CAPACITY);
    /** tracks all CIDs that have not yet received an ack from the remote end */
    private final HashSet<Integer> mCachedResourcesMissingAck =
            new HashSet<Integer>(INITIAL_MISSING_ACK_RESOURCES);

    private final PersistableObserverObservable mObservable = new PersistableObserverObservable();

    private final String mResCategory;

    public ResourceCache(String resourceCategory) {
        this.mResCategory = resourceCategory;
    }

    public ResourceCache() {
        this(DEFAULT_RESOURCE_CATEGORY);
    }

    /**
     * Puts a sent resource (identified by its CID) in the cache. The MD5 checksum for the resource data needs to be
     * identical on sender and receiver side.
     * For a reverse lookup (from checksum to CID) {@link #findCid(byte[])} is used.
     *
     * @param cid the resource identifier
     * @param checkSumMD5 the resource checksum
     */
    public synchronized void put(int cid, byte[] checkSumMD5) {
            put(cid, NO_REMOTE_ID, checkSumMD5);
    }

    /**
     * Puts a resource (identified by its local CID and its remote ID) in the cache. The MD5 checksum for the
     * resource data needs to be identical on sender and receiver side.
     * For a reverse lookup (from checksum to CID) {@link #findCid(byte[])} is used.
     *
     * @param cid the local resource identifier
     * @param remoteId the remote resource identifier
     * @param checkSumMD5 the resource checksum
     */
    public synchronized void put(int cid, int remoteId, byte[] checkSumMD5) {
        // remove any data already associated with the specified CID
        removeCid(cid);

        // The old entry for this CID was already removed, so no stale hash key is left for a
        // replaced checksum.
        CachedResource cr = new CachedResource(cid, remoteId, checkSumMD5);
        putInternal(cr);
        notifyObserver();

        // A new entry counts as unacknowledged, and persist skips it until onAck removes its CID
        // from this set.
        mCachedResourcesMissingAck.add(cr.cid());
    }

    /**
     * Updates both indexes but not the missing-ack set, so entries added only here, as on load,
     * count as acknowledged.
     */
    private void putInternal(CachedResource cr) {
        mCachedResourcesByHash.put(cr, cr);
        mCachedResourcesByCid.put(cr.cid(), cr);
    }

    /**
     * Removes all data for a particular CID from the cache datastore.
     *
     * @param cid the CID associated to the data to be removed
     */
    public synchronized void removeCid(int cid) {
        // An unknown CID changes nothing and sends no notification.
        final CachedResource existingResource = mCachedResourcesByCid.get(cid);
        if (existingResource != null) {
            // remove by hash, unless a later put with the same checksum owns that entry
            if (mCachedResourcesByHash.get(existingResource) == existingResource) {
                mCachedResourcesByHash.remove(existingResource);
            }
            // remove by CID
            mCachedResourcesByCid.remove(cid);
            // remove from set of resources that don't have ACK
            mCachedResourcesMissingAck.remove(cid);
            // notify observer
            notifyObserver();
        }
    }

    /**
     * Finds the CID to a resource having a specific checksum. If there is no resource associated with
     * the checksum, {@link #NO_REMOTE_ID} is returned
     * @param checkSumMD5 the checksum to lookup
     * @return
     * <ul>
     * <li><b>cid</b> - if a resource with the same checksum already exists</li>
     * <li><b>{@link #NO_REMOTE_ID}</b> - if no resource with that checksum exists</li>
     * </ul>
     */
    public synchronized int findCid(byte[] checkSumMD5) {
        // Only the probe's checksum is compared. A miss returns NO_REMOTE_ID, so a cached CID of -1
        // cannot be told apart from no match.
        final CachedResource cr = mCachedResourcesByHash.get(new CachedResource(NO_REMOTE_ID, NO_REMOTE_ID, checkSumMD5));
        if (cr != null) {
            return cr.cid();
        } else {
            return NO_REMOTE_ID;
        }
    }

    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("<ResourceCache>: [");
        for (CachedResource cr : mCachedResourcesByHash.values()) {
            sb.append("\n\t").append(cr);
        }
        sb.append("] </ResourceCache>");

        return sb.toString();
    }

    /**
     * Clears all three collections without notifying observers.
     */
    public synchronized void reset() {
        mCachedResourcesByHash.clear();
        mCachedResourcesByCid.clear();
        mCachedResourcesMissingAck.clear();
    }

    @Override
    public void loadPersistedState(DataInputStream dis) throws IOException {
        // Reads records back to back until available() reports no bytes left. Loaded entries are
        // not marked missing-ack, and no observer is notified.
        while (dis.available() > 0) {
            CachedResource cr = new CachedResource(dis);
            putInternal(cr);
        }
    }

    @Override
    public String persistableName() {
        return RESOURCE_CACHE_NAME_PREFIX + mResCategory;
    }

    @Override
    public synchronized void persist(DataOutputStream dos) throws IOException {
        // Writes only acknowledged entries and walks the hash map. A CID whose hash entry was
        // replaced by another put with the same checksum is therefore not written.
        for (CachedResource cr : mCachedResourcesByHash.values()) {
            if (!isMissingAck(cr.cid())) {
                cr.persist(dos);
            }
        }
        if (Dbg.v()) {
            Dbg.v("Persisted: %s", toString());
        }
    }

    public void addObserver(PersistableObserver observer) {
        mObservable.registerObserver(observer);
    }

    private void notifyObserver() {
        mObservable.notifyObservers(this);
    }

    @Override
    public synchronized void onAck(CostanzaResource res) {
        // The CID leaves the missing-ack set even if it is not cached. The notification lets the
        // observer persist the newly acknowledged entry.
        mCachedResourcesMissingAck.remove(res.getCid());
        // persist state
        notifyObserver();
    }

    /**
     * Keeps both the entry and its missing-ack mark, so the resource stays out of persisted state.
     */
    @Override
    public void onNack(CostanzaResource costanzaResource) {
        // Do nothing, leave it in cache, we might need to retry.
    }

    /**
     * On abort the entry is dropped entirely, so findCid no longer returns its CID.
     */
    @Override
    public void onAbort(CostanzaResource costanzaResource) {
        // Remove resource upon aborted transmission.
        removeCid(costanzaResource.getCid());
        if (Dbg.v()) {
            Dbg.v("Removed resource from cache due to abort, cid=0x%08x.", costanzaResource.getCid());
        }
    }

    /**
     * Checks if resource exists in cache.
     * @param cid resource to check
     * @return boolean indicating whether a resource with the input CID exists in the cache.
     */
    public synchronized boolean contains(int cid) {
        return mCachedResourcesByCid.containsKey(cid);
    }

    private boolean isMissingAck(int cid) {
        return mCachedResourcesMissingAck.contains(cid);
    }

    /**
     * Counts hash entries, which can be fewer than CIDs when two CIDs share a checksum.
     */
    public synchronized int size() {
        return mCachedResourcesByHash.size();
    }
}
