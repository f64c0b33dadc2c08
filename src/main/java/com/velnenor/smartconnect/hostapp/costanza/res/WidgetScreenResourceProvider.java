package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

import java.util.List;

/**
 * Provides Costanza Screen resources from a list of cids.
 */
public class WidgetScreenResourceProvider extends BaseResourceProvider {

    /**
     * Initialize widget screen resource provider.
     *
     * @param name Sets the name of the provider (used for logging purposes)
     * @param resourceCache Sets the resource cache where resources are stored
     * @param cidProvider Sets the cid provider used to retrieve new cids
     * @param cidRefTracker Sets the cid reference tracker
     */
    public WidgetScreenResourceProvider(String name,
                                  ResourceCache resourceCache,
                                  CidProvider cidProvider,
                                  CidReferenceTracker cidRefTracker) {

        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    /**
     * Reuses a Screen ResourceScreen from the resource cache.
     *
     * @param newResources The list to add the new resource to
     * @param cids The cids that the screen should contain
     * @return The cid of the ResourceScreen.
     */
    public int reuseScreenResource(List<CostanzaResource> newResources,
                                   List<Integer> cids) {

        // The key is the cids alone, so every request with the same cids maps to one cache key.
        return reuseResource(newResources, new ScreenHasher(cids),
                new ScreenCreator(cids));
    }

    /**
     * Used to store new Screen resources in the resource cache.
     */
    private static class ScreenCreator extends BaseResourceProvider.BaseResourceCreator {

        private final List<Integer> mCids;

        public ScreenCreator(List<Integer> cids) {
            mCids = cids;
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {
            ResourceScreen screenMsg = new ResourceScreen(cid, -1);
            screenMsg.setCids(ArrayUtils.intArrayFromList(mCids));
            // Records the contained cids against the new screen cid, so the tracker links the
            // screen to the resources it shows.
            cidRefTracker.put(cid, mCids);
            return screenMsg;
        }

    }

    /**
     * Used to calculate a unique hash for all Screen resources in the cache.
     */
    private static class ScreenHasher extends BaseResourceProvider.BaseResourceHasher {

        private final List<Integer> mCids;

        public ScreenHasher(List<Integer> cids) {
            mCids = cids;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {
            // The cid list is the entire hash input, in the same way as in
            // MenuItemResourceProvider.
            digester.update(mCids);
        }
    }
}
