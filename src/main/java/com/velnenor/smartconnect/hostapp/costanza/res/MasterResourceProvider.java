package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides Costanza Master resources from a Costanza extension cid, a view id and
 * a list of associated cids.
 */
public class MasterResourceProvider extends BaseResourceProvider {

    /**
     * Initialize master resource provider.
     *
     * @param name Sets the name of the provider (used for logging purposes)
     * @param resourceCache Sets the resource cache where resources are stored
     * @param cidProvider Sets the cid provider used to retrieve new cids
     * @param cidRefTracker Sets the cid reference tracker
     */
    public MasterResourceProvider(String name,
                                  ResourceCache resourceCache,
                                  CidProvider cidProvider,
                                  CidReferenceTracker cidRefTracker) {

        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    /**
     * Retrieves a new ResourceMasterScreen resource and replaces an existing one in the cache. 
     *
     * @param newResources The list to add the new resource to
     * @param extensionCid The extension cid that the master screen should belong to
     * @param viewId The view id
     * @param masterCids The cids of the screen resources that makes up the master screen
     * @param subScreens The cids of the screen resources that makes up each segment
     * @param isTouchUpdatable whether the master screen is touch updatable
     * @return The cid of the resource master resource
     */
    public int getMaster(List<CostanzaResource> newResources,
                         int extensionCid,
                         int viewId,
                         List<Integer> masterCids,
                         List<ResourceSubCid> subScreens,
                         boolean isTouchUpdatable) {

        MasterHasherAndCreator hasherAndCreator =
                new MasterHasherAndCreator(extensionCid, viewId, masterCids, subScreens, isTouchUpdatable);
        // One object serves as both hasher and creator, so the hash and the created resource are
        // built from the same inputs.
        return replaceResource(newResources, hasherAndCreator, hasherAndCreator);
    }

    /**
     * Used to calculate a unique hash for all resource keys and for storing of
     * new resource master resources in the cache.
     */
    static class MasterHasherAndCreator extends BaseResourceProvider.BaseResourceHasher
            implements BaseResourceProvider.ResourceCreator {

        private final int mExtensionCid;

        private final int mViewId;

        private final List<Integer> mCids;

        private final List<ResourceSubCid> mSubScreens;

        private final boolean mIsTouchUpdatable;

        private final MasterCreator mMasterCreator;

        public MasterHasherAndCreator(int extensionCid,
                                 int viewId,
                                 List<Integer> cids,
                                 List<ResourceSubCid> subScreens,
                                 boolean isTouchUpdatable) {

            mExtensionCid = extensionCid;
            mViewId = viewId;
            mCids = cids;
            mSubScreens = subScreens;
            mIsTouchUpdatable = isTouchUpdatable;
            mMasterCreator = new MasterCreator();
        }

        /**
         * The hash covers only the view id and the touch flag. The extension cid, master cids and
         * sub screens do not change it, so masters with the same view and flag share one cache
         * key.
         */
        @Override
        protected void feedDigester(ResourceDigester digester) {
            digester.update(mViewId);
            // do not include cids those are just references to resources
            digester.update(mIsTouchUpdatable);
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {
            return mMasterCreator.createResource(cid, cidRefTracker);
        }

        @Override
        public int getCid(CidProvider cidProvider) {
            return mMasterCreator.getCid(cidProvider);
        }

        /**
         * The main screen gets cid -1 and is never added to newResources. It reaches the device
         * only inside the master resource.
         */
        private ResourceScreen createMainScreen(List<Integer> cids) {
            ResourceScreen mainScreen = new ResourceScreen(-1, -1);
            mainScreen.setCids(ArrayUtils.intArrayFromList(cids));
            return mainScreen;
        }

        /**
         * This class is not static so that it can read the cids, sub screens and touch flag of the
         * enclosing instance.
         */
        private class MasterCreator extends BaseResourceProvider.BaseResourceCreator {

            @Override
            public CostanzaResource createResource(int cid,
                                                   CidReferenceTracker cidRefTracker) {
                ResourceMasterScreen masterScreenMsg = new ResourceMasterScreen(cid, -1);
                // The screen box is set to the right and bottom edges from the
                // COSTANZA_TO_COSTANZA translation.
                masterScreenMsg.setScreenBoxRight(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.rightX);
                masterScreenMsg.setScreenBoxBottom(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.bottomY);
                masterScreenMsg.keepPreviousResult(false);
                masterScreenMsg.setMaster(createMainScreen(mCids));
                masterScreenMsg.setTouchUpdatable(mIsTouchUpdatable);
                masterScreenMsg.setScreens(mSubScreens.toArray(new ResourceSubCid[0]));

                // The capacity is one slot for the extension cid plus one per master cid, and the
                // extension cid goes first. Sub screen cids are not recorded here.
                ArrayList<Integer> referencedCids = new ArrayList<>(mCids.size() + 1);
                referencedCids.add(mExtensionCid);
                referencedCids.addAll(mCids);
                cidRefTracker.put(cid, referencedCids);
                return masterScreenMsg;
            }
        }
    }

}
