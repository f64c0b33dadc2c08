/*
 * Builds and caches position shifter resources, each of which places an existing resource, given
 * by its positioned cid, at an x and y offset. There are two entry points. One keys the cache on a
 * UI control and goes through replaceResource. The other keys on an event id plus cid and
 * coordinates and goes through reuseResource. Both hand a ShifterCreator to the base provider,
 * which calls it when a resource has to be built.
 */
package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.PositionedControl;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;

import java.util.List;

public class ShifterResourceProvider extends BaseResourceProvider {

    public ShifterResourceProvider(String name,
                                   ResourceCache resourceCache,
                                   CidProvider cidProvider,
                                   CidReferenceTracker cidRefTracker) {

        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    /**
     * Reads the positioned cid and x, y from the control when called. The cache key comes from the
     * control as a whole through UiControlHierarchyHasher, not from these three values.
     */
    public int getShifter(List<CostanzaResource> newResources, PositionedControl uiControl) {
        UiControlHierarchyHasher shifterHasher = new UiControlHierarchyHasher(uiControl);
        ShifterCreator shifterCreator = new ShifterCreator(uiControl.getPositionedCid(),
                uiControl.getX(), uiControl.getY());
        return replaceResource(newResources, shifterHasher, shifterCreator);
    }



    /**
     * The event id is part of the hash but not of the built resource. Two events that shift the
     * same cid to the same x and y therefore get separate cache entries with identical content.
     */
    public int getShifter(List<CostanzaResource> newResources, int eventId, int positionedCid, int x, int y) {
        EventShifterHasher shifterHasher = new EventShifterHasher(eventId, positionedCid, x, y);
        ShifterCreator shifterCreator = new ShifterCreator(positionedCid, x, y);
        return reuseResource(newResources, shifterHasher, shifterCreator);
    }

    /**
     * Used to store new ResourcePositionShifter resources in the resource cache.
     */
    private static class ShifterCreator extends BaseResourceProvider.BaseResourceCreator {

        private final int mPositionedCid;

        private final int mX;
        private final int mY;

        public ShifterCreator(int positionedCid, int x, int y) {
            mPositionedCid = positionedCid;
            mX = x;
            mY = y;
        }

        /**
         * getCid is not overridden, so the cid passed in comes from the base creator. The
         * shifter's single reference, its positioned cid, is recorded against the new cid in the
         * tracker.
         */
        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidReferenceTracker) {
            ResourcePositionShifter shifter = new ResourcePositionShifter(cid, -1);
            shifter.setResource(mPositionedCid);
            shifter.setX(mX);
            shifter.setY(mY);
            cidReferenceTracker.put(cid, mPositionedCid);

            return shifter;
        }
    }

    /**
     * Used to calculate a unique hash for event based ResourcePositionShifter resources
     * in the cache.
     */
    private static class EventShifterHasher extends BaseResourceHasher {

        private final int mEventId;
        private final int mPositionedCid;

        private final int mX;
        private final int mY;

        public EventShifterHasher(int eventId, int positionedCid, int x, int y) {
            mEventId = eventId;
            mPositionedCid = positionedCid;
            mX = x;
            mY = y;
        }

        /**
         * The update order is part of the key: event id, then cid, then x, then y.
         */
        @Override
        protected void feedDigester(ResourceDigester digester) {
            digester.update(mEventId);
            digester.update(mPositionedCid);
            digester.update(mX);
            digester.update(mY);
        }
    }
}
