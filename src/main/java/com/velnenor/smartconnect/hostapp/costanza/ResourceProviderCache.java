/*
 * Builds and keeps one CostanzaResourceProvider per provider name: a bounded number stay in an
 * LruCache, and the others remain reachable through weak references while they are alive. Lookups
 * go through getSynchronized. On a miss, the cache's create revives a weakly held provider or
 * builds a new one, loading its resource cache and reference tracker from file storage and
 * building nine type-specific providers around them. Resources those providers create report acks
 * and aborts to a delegator that looks the provider up by name again. A change observer reaches
 * only providers built after setCacheChangeObserver.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.content.Context;
import android.util.LruCache;

import com.velnenor.smartconnect.hostapp.costanza.db.CacheFileStorage;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.res.BaseResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.BoxResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.CidReferenceTracker;
import com.velnenor.smartconnect.hostapp.costanza.res.ClockResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ControlResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageBufferPool;
import com.velnenor.smartconnect.hostapp.costanza.res.ListItemResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.MasterResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.MenuItemResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ShifterResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.TextResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.WidgetScreenResourceProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSendStatusListener;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * The Costanza resource providers are stored in a LRU cache.
 */
public class ResourceProviderCache {

    /**
     * sizeOf is not overridden, so LruCache counts each provider as one and the limit is a number
     * of providers; every access here locks this object.
     */
    private final ResProviderLruCache mLruCache;

    /**
     * Lets create hand back a provider already built for a name instead of rebuilding it and
     * reloading persisted state. The providers are held weakly too, as they hold their names.
     */
    private final WeakHashMap<String, WeakReference<CostanzaResourceProvider>> mWeakRefResProviders;

    private final CacheFileStorage mPersistableFileStorage;

    private final CidProvider mCidProvider;

    private final Context mContext;

    /**
     * Attached to the cache and tracker of each provider built after it is set; providers built
     * earlier are not given it.
     */
    private PersistableObserver mCacheChangeObserver;

    public ResourceProviderCache(Context context, CidProvider cidProvider, int maxCachedProviders,
            CacheFileStorage persistableFileStorage) {
        mLruCache = new ResProviderLruCache(maxCachedProviders);
        mWeakRefResProviders = new WeakHashMap<String, WeakReference<CostanzaResourceProvider>>();
        mContext = context;
        mCidProvider = cidProvider;
        mPersistableFileStorage = persistableFileStorage;
    }

    public void setCacheChangeObserver(PersistableObserver observer) {
        mCacheChangeObserver = observer;
    }

    /**
     * LruCache.get calls create on a miss, and the outer lock makes that building serial, so two
     * callers asking for the same new name do not both load its persisted state.
     */
    public CostanzaResourceProvider getSynchronized(String providerName) {
        synchronized (mLruCache) {
            return mLruCache.get(providerName);
        }
    }

    /**
     * Empties both the LRU cache and the weak map, so the next lookup of any name builds a new
     * provider and loads its persisted state again.
     */
    public void reset() {
        synchronized (mLruCache) {
            mLruCache.evictAll();
        }
        synchronized (mWeakRefResProviders) {
            mWeakRefResProviders.clear();
        }
    }

    /**
     * Static and holding only the name, so it keeps neither the provider nor the cache alive; each
     * callback resolves the provider through getSynchronized, which rebuilds it if it has been
     * evicted and collected.
     */
    private static class ResourceSendStatusDelegator implements ResourceSendStatusListener,
            BaseResourceProvider.ResourceCreateListener {

        private final ResourceProviderCache mProviderCache;

        private final String mProviderName;

        public ResourceSendStatusDelegator(ResourceProviderCache providerCache, String providerName) {
            mProviderCache = providerCache;
            mProviderName = providerName;
        }

        @Override
        public void onCreate(CostanzaResource res) {
            // Registers for send status on each resource as it is created, so that resource's
            // outcomes reach this delegator.
            res.addSendStatusListener(this);
        }

        @Override
        public void onAck(CostanzaResource res) {
            // Passes the ack to the resource cache of the provider currently held for this name.
            CostanzaResourceProvider provider = mProviderCache.getSynchronized(mProviderName);
            provider.getResourceCache().onAck(res);
        }

        @Override
        public void onNack(CostanzaResource res) { }

        /** Delete the resource's cid if the resource send was aborted */
        @Override
        public void onAbort(final CostanzaResource costanzaResource) {
            // An aborted send leads to deleting that resource's cid through the provider.
            CostanzaResourceProvider provider = getProvider();
            provider.delete(costanzaResource.getCid());
        }

        private CostanzaResourceProvider getProvider() {
            return mProviderCache.getSynchronized(mProviderName);
        }
    }

    /**
     * This cache is responsible for creating the resource providers.
     */
    @SuppressWarnings("hiding")
    private class ResProviderLruCache extends LruCache<String, CostanzaResourceProvider> {

        /**
         * One pool per cache, passed to the text provider of every name built here.
         */
        private final ImageBufferPool mBufferPool = new ImageBufferPool();

        public ResProviderLruCache(int maxResProviders) {
            super(maxResProviders);
        }

        /**
         * Called on a miss from inside getSynchronized, so it runs under the lock on this cache.
         */
        @Override
        protected CostanzaResourceProvider create(String providerName) {
            // If the provider has been created previously in this application session and has not
            // been garbage collected, this weak map still holds it, so the persisted state does
            // not need to be loaded again.
            synchronized (mWeakRefResProviders) {
                WeakReference<CostanzaResourceProvider> ref = mWeakRefResProviders.get(providerName);
                CostanzaResourceProvider built = ref != null ? ref.get() : null;
                if (built != null) {
                    return built;
                }
            }

            // The processing below only needs to run the first time this particular provider is
            // requested in this application session.

            CidReferenceTracker cidRefTracker = new CidReferenceTracker(providerName);
            ResourceCache resCache = new ResourceCache(providerName);

            // observe changes to be able to store persistable state
            if (mCacheChangeObserver != null) {
                resCache.addObserver(mCacheChangeObserver);
                cidRefTracker.addObserver(mCacheChangeObserver);
            }

            // load persisted state from the file storage
            mPersistableFileStorage.loadPersistedState(resCache);
            // Both stores are loaded before pruning, since invalid references are found by
            // checking the tracker against the loaded cache.
            mPersistableFileStorage.loadPersistedState(cidRefTracker);

            // Remove references to non-existent cids.
            cidRefTracker.removeInvalidReferences(resCache);

            // All nine type-specific providers share the same name, cache, cid provider and
            // tracker, so the cids they take and the references they record are kept in one place.
            TextResourceProvider textResProvider = new TextResourceProvider(providerName, resCache,
                    mCidProvider, cidRefTracker, mBufferPool, mContext);
            ControlResourceProvider controlResProvider =
                    new ControlResourceProvider(providerName, resCache, mCidProvider, cidRefTracker);

            ShifterResourceProvider shifterResProvider =
                    new ShifterResourceProvider(providerName, resCache, mCidProvider, cidRefTracker);
            BoxResourceProvider boxResProvider =
                    new BoxResourceProvider(providerName, resCache, mCidProvider, cidRefTracker);
            MasterResourceProvider masterResProvider =
                    new MasterResourceProvider(providerName, resCache, mCidProvider, cidRefTracker);

            ListItemResourceProvider listItemResProvider =
                    new ListItemResourceProvider(providerName, resCache, mCidProvider, cidRefTracker);
            MenuItemResourceProvider menuItemResProvider =
                    new MenuItemResourceProvider(providerName, resCache, mCidProvider, cidRefTracker);
            WidgetScreenResourceProvider widgetScreenResProvider =
                    new WidgetScreenResourceProvider(providerName, resCache, mCidProvider, cidRefTracker);
            ClockResourceProvider clockItemResProvider =
                    new ClockResourceProvider(providerName, resCache, mCidProvider, cidRefTracker, mContext);

            // One delegator serves all nine providers; it is bound to the name, not to the
            // provider instance built below.
            ResourceSendStatusDelegator sendStatusDelegator =
                    new ResourceSendStatusDelegator(ResourceProviderCache.this, providerName);
            textResProvider.setResourceCreateListener(sendStatusDelegator);
            controlResProvider.setResourceCreateListener(sendStatusDelegator);
            shifterResProvider.setResourceCreateListener(sendStatusDelegator);
            boxResProvider.setResourceCreateListener(sendStatusDelegator);
            masterResProvider.setResourceCreateListener(sendStatusDelegator);
            listItemResProvider.setResourceCreateListener(sendStatusDelegator);
            menuItemResProvider.setResourceCreateListener(sendStatusDelegator);
            widgetScreenResProvider.setResourceCreateListener(sendStatusDelegator);
            clockItemResProvider.setResourceCreateListener(sendStatusDelegator);

            CostanzaResourceProvider resProvider =
                    new CostanzaResourceProvider(resCache, cidRefTracker, textResProvider,
                            textResProvider, controlResProvider, shifterResProvider, boxResProvider,
                            masterResProvider, listItemResProvider, menuItemResProvider,
                            widgetScreenResProvider, clockItemResProvider);

            // Place a weak reference to this resource provider. If this provider is requested again,
            // this weak reference will be found unless it has been garbage collected.
            synchronized (mWeakRefResProviders) {
                // Stored only once the provider is fully built, and under the same lock as the
                // lookup above, so a later lookup cannot revive one that is only partly built.
                mWeakRefResProviders.put(providerName,
                        new WeakReference<CostanzaResourceProvider>(resProvider));
            }

            return resProvider;
        }
    }
}
