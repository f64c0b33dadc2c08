/*
 * Builds clock definition resources from a time group control and its clock items, reusing a
 * cached definition when the same input has been hashed before. getResources passes a hasher and a
 * creator to reuseResource. The hasher feeds in the control's position in the UI hierarchy plus
 * each item's type, group box and CID. The creator runs only on a cache miss and wraps the items
 * into a ResourceClock.
 */
package com.velnenor.smartconnect.hostapp.costanza.res;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.TimeGroupControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.UiControl;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClock;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem;

import java.util.List;

/**
 * Resource provider for Costanza clock resources.
 */
public class ClockResourceProvider extends BaseResourceProvider {

    public ClockResourceProvider(String name, ResourceCache resourceCache, CidProvider cidProvider,
            CidReferenceTracker cidRefTracker, Context context) {
        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    /**
     * Gets a clock resources with correct settings.
     * @param timeGroupControl The time group control to base the clock definition on.
     * @param clockItems Clock items to enter in the clock definition.
     * @return The id of the clock definition to use, or -1 if clockItems is null.
     */
    public int getResources(List<CostanzaResource> newResources, TimeGroupControl timeGroupControl,
            List<ResourceClockItem> clockItems) {
        // A null item list returns -1 without touching the cache or newResources, which is the
        // same value cacheResource returns when creation yields no resource.
        if (clockItems == null) {
            return -1;
        } else {
            return reuseResource(newResources, new ClockDefintionHasher(timeGroupControl, clockItems),
                    new ClockDefintionResourceCreator(clockItems));
        }
    }

    /**
     * BaseResourceHasher feeds this class's simple name before the hierarchy and item data, so
     * clock hashes start from different input than other hasher types given the same values.
     */
    private static class ClockDefintionHasher extends UiControlHierarchyHasher {

        private final List<ResourceClockItem> mClockItems;

        public ClockDefintionHasher(UiControl uiControl, List<ResourceClockItem> clockItems) {
            super(uiControl);
            mClockItems = clockItems;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {
            super.feedDigester(digester);
            // Items are digested in list order, so the same items in another order hash
            // differently and produce a new resource rather than a reused one.
            for (ResourceClockItem clockItem : mClockItems) {
                digester.update(clockItem.getType().ordinal());
                digester.update(clockItem.getGroupBoxTop());
                digester.update(clockItem.getGroupBoxLeft());
                digester.update(clockItem.getGroupBoxBottom());
                digester.update(clockItem.getGroupBoxRight());
                digester.update(clockItem.getCid());
            }
        }
    }

    private static class ClockDefintionResourceCreator extends BaseResourceCreator {

        private final List<ResourceClockItem> mClockItems;

        public ClockDefintionResourceCreator(List<ResourceClockItem> clockItems) {
            mClockItems = clockItems;
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {

            ResourceClock clockDef = new ResourceClock(cid, -1);
            ResourceClockItem[] clockItems = mClockItems.toArray(new ResourceClockItem[0]);
            // Both setters receive the same array, so the low-power item set always matches the
            // normal set.
            clockDef.setNormalClockItems(clockItems);
            clockDef.setLowPowerItems(clockItems);

            return clockDef;
        }
    }
}
