package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

import java.util.List;

/**
 * Provides Costanza List item resources from list cids + position.
 */
public class ListItemResourceProvider extends BaseResourceProvider {

    /**
     * Initialize ListItemResourceProvider
     *
     * @param name Sets the name of the provider (used for logging purposes)
     * @param resourceCache Sets the resource cache where resources are stored
     * @param cidProvider Sets the cid provider used to retrieve new cids
     * @param cidRefTracker Sets the cid reference tracker
     */
    public ListItemResourceProvider(String name,
                                    ResourceCache resourceCache,
                                    CidProvider cidProvider,
                                    CidReferenceTracker cidRefTracker) {

        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    /**
     * Reuses a List Item ResourceScreen from the resource cache
     * that has the provided list cid and position. A new resource is added
     * to the list of new resources if no existing resource for
     * list cid+position was found.
     *
     * @param newResources The list to add the new resource to
     * @param cids The cids of ListItem's the get resource for
     * @param listCid The list cid that the list item should belong to
     * @param position The list position
     * @return The cid of the ResourceScreen with the specified list cid + position. The cid
     * of the list item is defined by the following expression:
     * listCid + 2 + position
     */
    public int reuseListItemResource(List<CostanzaResource> newResources,
                                     List<Integer> cids,
                                     int listCid,
                                     int position) {

        // The hasher and creator get the same list cid, position and cids. The creator takes them
        // in a different argument order (listCid, cids, position) from the hasher (listCid,
        // position, cids), so check the order when editing either call.
        return reuseResource(newResources,
                new ListItemHasher(listCid, position, cids),
                new ListItemCreator(listCid, cids, position));
    }

    /**
     * Replaces a List Item ResourceScreen in the resource cache
     * that has the provided list cid and position. A new resource is added
     * to the list of new resource and the old resource replaced for
     * list cid+position. A new resource is always added to the list of new resources.
     *
     * @param newResources The list to add the new resource to
     * @param cids The cids of ListItem's the get resource for
     * @param listCid The list cid that the list item should belong to
     * @param position The list position
     * @return The cid of the ResourceScreen with the specified list cid + position. The cid
     * of the list item is defined by the following expression:
     * listCid + 2 + position
     */
    public int replaceListItemResource(List<CostanzaResource> newResources,
                                     List<Integer> cids,
                                     int listCid,
                                     int position) {

        // This call takes the same inputs as reuseListItemResource. The only difference is that
        // the cached entry for this list cid and position is replaced rather than reused.
        return replaceResource(newResources,
                new ListItemHasher(listCid, position, cids),
                new ListItemCreator(listCid, cids, position));
    }

    /**
     * Used to store new ListItem ResourceScreen resources in the resource cache.
     */
    private static class ListItemCreator extends BaseResourceProvider.BaseResourceCreator {

        private final int mListCid;

        private final List<Integer> mCids;

        private final int mPosition;

        public ListItemCreator(int listCid, List<Integer> cids, int position) {
            mListCid = listCid;
            mCids = cids;
            mPosition = position;
        }

        @Override
        public int getCid(CidProvider cidProvider) {
            // The cid is computed, not taken from the cid provider, so it is fixed for each list
            // and position. For example, list cid 100 at position 3 gives 105, and position 0
            // starts at listCid + 2.
            return mListCid + 2 + mPosition;
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {
            ResourceScreen screenMsg = new ResourceScreen(cid, -1);
            screenMsg.setCids(ArrayUtils.intArrayFromList(mCids));
            // Records the cids of the item against this screen, so the tracker knows which
            // resources the screen depends on.
            cidRefTracker.put(cid, mCids);
            return screenMsg;
        }
    }

    /**
     * Used to calculate the same hash for both new and cached ListItem resources.
     */
    private static class ListItemHasher extends BaseResourceProvider.BaseResourceHasher {

        private final int mListCid;

        private final int mPosition;

        private final List<Integer> mCids;

        public ListItemHasher(int listCid, int position, List<Integer> cids) {
            mListCid = listCid;
            mPosition = position;
            mCids = cids;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {
            // The list cid and position are hashed along with the cids, so the same contents at
            // two positions produce two distinct cache keys. Keep these inputs in step with what
            // ListItemCreator is given.
            digester.update(mListCid);
            digester.update(mPosition);
            digester.update(mCids);
        }
    }
}
