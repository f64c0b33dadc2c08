package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

import java.util.List;

/**
 * Provides Costanza MenuItem resources from a list of cids.
 */
public class MenuItemResourceProvider extends BaseResourceProvider {

    /**
     * Initialize MenuItemResourceProvider
     *
     * @param name Sets the name of the provider (used for logging purposes)
     * @param resourceCache Sets the resource cache where resources are stored
     * @param cidProvider Sets the cid provider used to retrieve new cids
     * @param cidRefTracker Sets the cid reference tracker
     */
    public MenuItemResourceProvider(String name,
                                    ResourceCache resourceCache,
                                    CidProvider cidProvider,
                                    CidReferenceTracker cidRefTracker) {

        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    /**
     * Retrieves a new MenuItem ResourceScreen from the resource cache.
     *
     * @param newResources The list to add the new resource to
     * @param cids The cids that the menu item should contain
     * @return The cid of the menuItemResource
     */
    public int reuseMenuItemResource(List<CostanzaResource> newResources,
                                     List<Integer> cids) {

        // The hash is built from the cids alone, so any two menu items with the same cids map to
        // the same cache key.
        return reuseResource(newResources,
                new MenuItemHasher(cids),
                new MenuItemCreator(cids));
    }

    /**
     * Used to calculate a unique hash for all MenuItem resources in the cache.
     */
    private static class MenuItemHasher extends BaseResourceHasher {

        private final List<Integer> mCids;

        public MenuItemHasher(List<Integer> cids) {
            mCids = cids;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {
            // Only the cids are hashed; no position or owner is part of the key.
            digester.update(mCids);
        }
    }

    /**
     * Used to store new MenuItem ResourceScreen resources in the resource cache.
     */
    private static class MenuItemCreator extends BaseResourceProvider.BaseResourceCreator {

        private final List<Integer> mCids;

        public MenuItemCreator(List<Integer> cids) {
            mCids = cids;
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {
            ResourceScreen screenMsg = new ResourceScreen(cid, -1);
            screenMsg.setCids(ArrayUtils.intArrayFromList(mCids));
            // Records the contained cids against the new screen cid, so the tracker links the
            // screen to its contents.
            cidRefTracker.put(cid, mCids);
            return screenMsg;
        }
    }

}
