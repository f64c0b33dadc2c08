package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.GroupControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.UiControl;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;

import java.util.List;

/**
 * Base class for resource creation. Generates new Costanza resources, when they don't exist in the cache already.
 */
public abstract class BaseResourceProvider {

    private final String mName;
    private final ResourceCache mResourceCache;
    protected final CidProvider mCidProvider;
    private final CidReferenceTracker mCidRefTracker;
    /**
     * One digester instance serves every hash this provider computes, so two hashes must not be
     * computed on it at the same time.
     */
    protected final ResourceDigester mResourceDigester = new ResourceDigester();

    private ResourceCreateListener mCreateListener;

    /**
     * Resource creation listener
     */
    public interface ResourceCreateListener {
        /**
         * Called after a Costanza resource is created.
         * @param res The created Costanza resource
         */
        void onCreate(CostanzaResource res);
    }

    /**
     * Interface for creating a Costanza resource.
     */
    public interface ResourceCreator {
        /**
         * Creates a new Costanza resource.
         * @param cid CID to be used for the new resource.
         * @param cidRefTracker The CID reference tracker that is to be used to store resource references.
         * @return The created Costanza resource.
         */
        CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker);

        /**
         * Gets a cid for a resource.
         * @param cidProvider The CID provider to get the new CID from.
         * @return A new unique CID.
         */
        int getCid(CidProvider cidProvider);
    }

    /**
     * Interface for hashing a Costanza resource.
     */
    public interface ResourceHasher {
        /**
         * Hash a resource. Generated hashes are used to check for already existing resources in the cache.
         * @param resourceDigester The digester to be used.
         * @return A hash uniquely representing the resource.
         */
        byte[] hash(ResourceDigester resourceDigester);
    }

    public BaseResourceProvider(String name, ResourceCache resourceCache, CidProvider cidProvider,
            CidReferenceTracker cidRefTracker) {
        mName = name;
        mCidProvider = cidProvider;
        mResourceCache = resourceCache;
        mCidRefTracker = cidRefTracker;
    }

    protected int getNewCid() {
        return mCidProvider.getNewCid();
    }

    /**
     * Finds the CID matching the hash in the resource cache.
     * @param hash The hash to use to search for the resource.
     * @return The found CID, or -1 if none is found.
     */
    protected int findCid(byte[] hash) {
        return mResourceCache.findCid(hash);
    }

    /**
     * Stores the CID and hash in the resource cache.
     * @param cid The CID to store.
     * @param hash The hash associated with the CID.
     */
    protected void cacheCid(int cid, byte[] hash) {
        mResourceCache.put(cid, hash);
    }

    /**
     * If cached, returns an already generated resource, else creates a new. If a new resource is
     * created, it will be added to newResources.
     * @param newResources List of newly created resources, that is to be sent to the client.
     * @param rh Resource hasher, to be used for generating a hash of the new resource.
     * @param rc Resource creator, to be used for creating a new resource.
     * @return CID to the created or reused resource.
     */
    protected int reuseResource(List<CostanzaResource> newResources, ResourceHasher rh, ResourceCreator rc) {
        // The hash is always computed first. A CID is taken and the creator runs only when the
        // cache returns -1. A hit returns the cached CID and adds nothing to newResources.
        byte[] hash = rh.hash(mResourceDigester);
        int cid = findCid(hash);
        if (cid == -1) {
            cid = cacheResource(newResources, rh, rc, rc.getCid(mCidProvider), hash);
        } else {
            if (Dbg.v()) {
                Dbg.v("Reused resource, 0x%08x.", cid);
            }
        }

        return cid;
    }

    /**
     * Overwrites any existing resource with the same hash and caches a new resource, reusing the
     * existing CID. If no existing resource exists, a new CID is used.
     * @param newResources List of newly created resources, that is to be sent to the client.
     * @param rh Resource hasher, to be used for generating a hash of the new resource.
     * @param rc Resource creator, to be used for creating a new resource.
     * @return CID to the created resource.
     */
    protected int replaceResource(List<CostanzaResource> newResources, ResourceHasher rh, ResourceCreator rc) {
        // A cache hit keeps the existing CID, but the resource is still rebuilt, added to
        // newResources and reported to the listener. A fresh CID is taken only on a miss.
        byte[] hash = rh.hash(mResourceDigester);
        int cid = findCid(hash);
        if (cid == -1) {
            cid = rc.getCid(mCidProvider);
        }

        return cacheResource(newResources, rh, rc, cid, hash);
    }

    protected int cacheResource(List<CostanzaResource> newResources, ResourceHasher rh, ResourceCreator rc, int cid,
            byte[] hash) {
        // The CID and hash go into the cache before the creator runs.
        cacheCid(cid, hash);
        CostanzaResource res = rc.createResource(cid, mCidRefTracker);
        // A null resource from the creator makes this return -1. Nothing is then added to
        // newResources and the listener is not called.
        if (res != null) {
            // The source name is set before the list and the listener see the resource.
            res.setSourceName(getName());
            newResources.add(res);
            notifyCreateListener(res);
            if (Dbg.v()) {
                Dbg.v("Cached new resource, 0x%08x.", cid);
            }
        } else {
            cid = -1;
        }
        return cid;
    }

    /**
     * Caches a resource, overwriting any existing entries in the resource cache.
     * @param newResources List of newly created resources, that is to be sent to the client.
     * @param rh Resource hasher, to be used for generating a hash of the new resource.
     * @param rc Resource creator, to be used for creating a new resource.
     * @return CID to the created resource.
     */
    protected int cacheNewResource(List<CostanzaResource> newResources, ResourceHasher rh, ResourceCreator rc) {
        // There is no cache lookup here, so a fresh CID is taken even when the same hash is
        // already cached.
        byte[] hash = rh.hash(mResourceDigester);
        return cacheResource(newResources, rh, rc, rc.getCid(mCidProvider), hash);
    }

    private String getName() {
        return mName;
    }

    /**
     * Resets the resource provider. The resource cache will be cleared.
     */
    public void reset() {
        mResourceCache.reset();
    }

    @Override
    public String toString() {
        return mResourceCache.toString();
    }

    public int resourceCount() {
        return mResourceCache.size();
    }

    private void notifyCreateListener(CostanzaResource res) {
        // The listener is optional. Without one, creation goes on silently.
        if (mCreateListener != null) {
            mCreateListener.onCreate(res);
        }
    }

    /**
     * Sets a resourceCreateListener, that will be notified when new resources are created.
     * @param resourceCreateListener The resource createListener to notify
     */
    public void setResourceCreateListener(ResourceCreateListener resourceCreateListener) {
        mCreateListener = resourceCreateListener;
    }

    /**
     * Hashes a UiControl hierarchy.
     */
    protected static class UiControlHierarchyHasher extends BaseResourceHasher {

        private final UiControl mUiControl;

        /**
         * Creates a new hasher associated to a specific UiControl
         * @param uiControl The UiControl to hash.
         */
        public UiControlHierarchyHasher(UiControl uiControl) {
            mUiControl = uiControl;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {
            digestViewHierarchy(digester, mUiControl);
        }

        private void digestViewHierarchy(ResourceDigester digester, UiControl uiControl) {
            // This recurses up through GroupControl parents and stops at the first parent that is
            // not a GroupControl, including null. Each control's index within its parent is fed on
            // the way up, and the hints are fed on the way back down. For example, control C at
            // index 2 in G, with G at index 0 in root R, feeds 2, 0, then the hints of R, G and C.
            if (uiControl.parent() instanceof GroupControl) {
                GroupControl parent = (GroupControl)uiControl.parent();
                digester.update(parent.indexOf(uiControl));
                digestViewHierarchy(digester, parent);
            }
            uiControl.getHierarchicalHint(digester);
        }
    }

    /**
     * Base resource creator. Gets new CIDs from the CID provider.
     */
    protected static abstract class BaseResourceCreator implements ResourceCreator {

        @Override
        public int getCid(CidProvider cidProvider) {
            return cidProvider.getNewCid();
        }
    }

    /**
     * Base Costanza resource hasher.
     */
    protected static abstract class BaseResourceHasher implements ResourceHasher {

        @Override
        public byte[] hash(ResourceDigester resourceDigester) {
            // The hasher class's simple name is fed first, so two hasher types with identical
            // fields still hash differently. Renaming a hasher class changes every hash it
            // produces, and its cached entries then stop matching.
            resourceDigester.update(getClass().getSimpleName().getBytes());
            feedDigester(resourceDigester);
            return resourceDigester.digest();
        }

        protected abstract void feedDigester(ResourceDigester digester);

    }
}
