/*
 * Caches a watch face resource under a cid the caller supplies rather than one taken from the cid
 * provider. getWatchFace hashes the face cid, the preview image cid and each component's widget
 * and box fields. Only when findCid reports no match does it build the resource through
 * WatchFaceCreator and store it under that cid. In either case the caller's cid is returned.
 */
package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.ResourceWatchFaceComponent;

import java.util.List;

public class WatchFaceResourceProvider extends BaseResourceProvider {

    public WatchFaceResourceProvider(String name,
                                     ResourceCache resourceCache,
                                     CidProvider cidProvider,
                                     CidReferenceTracker cidRefTracker) {
        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    public int getWatchFace(List<CostanzaResource> newResources,
                            int watchFaceCid,
                            List<ResourceWatchFaceComponent> components,
                            int previewImageCid) {
        ResourceHasher rh = new WatchFaceHasher(watchFaceCid, previewImageCid, components);
        ResourceCreator rc = new WatchFaceCreator(components, previewImageCid);
        // mResourceDigester is the base provider's digester. A findCid result of -1 is taken to
        // mean no cached resource has this hash.
        byte[] hash = rh.hash(mResourceDigester);
        if (findCid(hash) == -1) {
            cacheResource(newResources, rh, rc, watchFaceCid, hash);
        }

        // Returned unchanged whether or not anything was added to newResources.
        return watchFaceCid;
    }

    class WatchFaceCreator extends BaseResourceCreator {

        private final ResourceWatchFaceComponent[] mComponents;

        private final int mPreviewImageCid;

        public WatchFaceCreator(List<ResourceWatchFaceComponent> components,
                                int previewImageCid) {
            // The list is copied into an array once here, so later additions or removals in the
            // caller's list don't change the built resource. The component objects themselves are
            // shared.
            mComponents = components.toArray(
                    new ResourceWatchFaceComponent[components.size()]);
            mPreviewImageCid = previewImageCid;
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {

            ResourceWatchFace watchFace = new ResourceWatchFace(cid, -1);
            watchFace.setPreviewImageCid(mPreviewImageCid);
            // The same component array serves both normal and low-power components.
            watchFace.setNormalComponents(mComponents);
            watchFace.setLowPowerComponents(mComponents);
            return watchFace;
        }
    }

    class WatchFaceHasher extends BaseResourceHasher {

        private final int mPreviewImageCid;

        private final int mWatchFaceCid;

        private final List<ResourceWatchFaceComponent> mComponents;

        public WatchFaceHasher(int watchFaceCid,
                               int previewImageCid,
                               List<ResourceWatchFaceComponent> components) {
            mWatchFaceCid = watchFaceCid;
            mPreviewImageCid = previewImageCid;
            mComponents = components;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {

            digester.update(mWatchFaceCid);
            digester.update(mPreviewImageCid);

            // Components are hashed in list order, so the same components in a different order
            // give a different hash. For each component the box edges are fed top, left, right,
            // bottom.
            for (ResourceWatchFaceComponent component: mComponents) {
                digester.update(component.getWidgetCid());
                digester.update(component.getWidgetTag());
                digester.update(component.getScreenBoxTop());
                digester.update(component.getScreenBoxLeft());
                digester.update(component.getScreenBoxRight());
                digester.update(component.getScreenBoxBottom());
            }
        }
    }
}
