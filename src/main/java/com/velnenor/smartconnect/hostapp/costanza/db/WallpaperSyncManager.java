/*
 * Keeps the user's own wallpapers and the wallpaper selection in step between the host app and the
 * accessory. Storage commits post syncWallpapers onto a private handler thread. For each
 * non-native wallpaper, that sync either removes it (uninstall plus deleting its resources) or, if
 * it is not yet installed, builds, sends and installs a full-size image and a thumbnail. Wallpaper
 * responses from the accessory are handled on the same thread. Install results go to the
 * installer, selection results are reconciled by timestamp, and the installed list updates storage
 * and starts another sync. The resource cache and cid tracker are shared with the image provider
 * and the resource deleter.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.PersistableObserver;
import com.velnenor.smartconnect.hostapp.costanza.ResourceDeleter;
import com.velnenor.smartconnect.hostapp.costanza.res.CidReferenceTracker;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageBufferPool;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.Wallpaper;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.WallpaperStorage;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.NativeCids;
import com.velnenor.smartconnect.hostapp.protocol.RequestWallpaper;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWallpaper;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * Main class responsible for handling synchronization of host-app to acc. wallpapers.
 */
public class WallpaperSyncManager implements WallpaperStorage.CommitObserver,
        CommunicationManager.CostanzaMessageListener, ExtensionManager.ExtensionsChangeListener {

    private static final String RES_CACHE_CATEGORY = "Wallpapers";

    private static final String CID_REF_TRACKER_NAME = "Wallpapers";
    private static final String WALLPAPER_PROVIDER_NAME = "Wallpapers";
    private static final String WALLPAPER_IMAGES_PROVIDER_NAME = "WallpaperImages";

    /** Target wallpaper width on the accessory. */
    private static final int WALLPAPER_WIDTH = 220;
    /** Target wallpaper height on the accessory. */
    private static final int WALLPAPER_HEIGHT = 176;
    /**
     * Thumbnail size is three quarters of the full size on each axis: 220 * 0.75 = 165 and 176 *
     * 0.75 = 132.
     */
    private static final int WALLPAPER_THUMBNAIL_WIDTH = 165;
    private static final int WALLPAPER_THUMBNAIL_HEIGHT = 132;

    /**
     * Bound to the looper of the thread started in the constructor, so posted syncs and response
     * handling run one at a time, in posting order.
     */
    private final Handler mHandler;

    /**
     * The cache and tracker are restored from storage in the constructor. They are handed to the
     * image provider and passed to the resource deleter on each deletion.
     */
    private final ResourceCache resCache = new ResourceCache(RES_CACHE_CATEGORY);
    private final CidReferenceTracker cidReferenceTracker = new CidReferenceTracker(CID_REF_TRACKER_NAME);
    private final ImageResourceProvider mImageResourceProvider;

    private final ResourceDeleter mResourceDeleter;
    private final CostanzaMessageSender mMsgSender;
    private final WallpaperInstaller mInstaller;
    private final WallpaperStorage mWallpaperStorage;

    public WallpaperSyncManager(Context appContext, CidProvider cidProvider,
            PersistableObserver persistableObserver, ResourceDeleter resourceDeleter,
            FileStorage resStorage, CostanzaMessageSender msgSender, WallpaperInstaller wallpaperInstaller,
            WallpaperStorage wallpaperStorage) {

        mResourceDeleter = resourceDeleter;
        mImageResourceProvider = new ImageResourceProvider(WALLPAPER_IMAGES_PROVIDER_NAME, resCache, cidProvider,
                cidReferenceTracker, new ImageBufferPool(),
                appContext);
        mMsgSender = msgSender;

        // Restores the cache and tracker that the image provider was just given, before any sync
        // can draw on them.
        resStorage.loadPersistedState(resCache);
        resStorage.loadPersistedState(cidReferenceTracker);

        // A null observer is allowed; the cache and tracker then simply have no persistence
        // observer attached here.
        if (persistableObserver != null) {
            resCache.addObserver(persistableObserver);
            cidReferenceTracker.addObserver(persistableObserver);
        }

        HandlerThread handlerThread = new HandlerThread("WallpaperHandlerThread");
        handlerThread.setPriority(Thread.NORM_PRIORITY);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mInstaller = wallpaperInstaller;

        mWallpaperStorage = wallpaperStorage;
        // From here on every storage commit posts a sync, so storage must be fully set up before
        // this line.
        mWallpaperStorage.addCommitObserver(this);
        mWallpaperStorage.setImageResourceProvider(mImageResourceProvider);
    }

    /**
     * Runs on the handler thread when reached through postSyncAndRefresh. The selection check at
     * the end only sends a query; the answer comes back later through onMessage.
     */
    protected void syncWallpapers() {
        if (Dbg.v()) {
            Dbg.v("Syncing wallpapers.");
        }
        List<Wallpaper> wallpapers = mWallpaperStorage.getAllWallpapers();
        for (Wallpaper wallpaper : wallpapers) {
            if (!wallpaper.isNative()) {
                // Only sync non native wallpapers.
                syncUserWallpaper(wallpaper);
            }
        }
        if (!mWallpaperStorage.isHostAppSelectionSynced()) {
            requestGetSelectedWallpaper();
        }
    }

    /**
     * Three cases: installed and kept returns at once; marked for deletion is removed; otherwise a
     * fresh image pair is built and installed.
     */
    private void syncUserWallpaper(Wallpaper wallpaper) {
        if (wallpaper.isInstalled() && !wallpaper.isMarkedForDeletion()) {
            // Is installed and not marked for deletion, nothing to do.
            return;
        }

        if (wallpaper.isMarkedForDeletion()) {
            // The uninstall goes out under the old cid, and the resources are then freed at both
            // that cid and the following one, cid + 1.
            mInstaller.uninstall(wallpaper.getCid());
            mResourceDeleter.deleteResource(wallpaper.getCid(), resCache, cidReferenceTracker, null);
            mResourceDeleter.deleteResource(wallpaper.getCid() + 1, resCache, cidReferenceTracker, null);
        } else {
            // getNewImage adds the built resources to the given list and returns a cid, with -1
            // meaning no image was made.
            List<CostanzaResource> wallpaperResources = new ArrayList<CostanzaResource>();
            List<CostanzaResource> thumbnailResources = new ArrayList<CostanzaResource>();

            // Installation marked.
            mImageResourceProvider.getNewImage(wallpaperResources,
                    wallpaper.getCustomWallpaperUriString(), WALLPAPER_WIDTH, WALLPAPER_HEIGHT,
                    ImageResourceProvider.ImageFilter.NONE, true,
                    ImageResourceProvider.TargetColorMode.Color16Bit);
            int thumbnailWallpaperCid = mImageResourceProvider.getNewImage(thumbnailResources,
                    wallpaper.getCustomWallpaperUriString(), WALLPAPER_THUMBNAIL_WIDTH,
                    WALLPAPER_THUMBNAIL_HEIGHT, ImageResourceProvider.ImageFilter.NONE, true,
                    ImageResourceProvider.TargetColorMode.Color16Bit);

            // The wallpaper takes its cid from the first full-size resource only when both images
            // were produced. The full-size resources are sent before the thumbnail ones.
            if (!thumbnailResources.isEmpty() && !wallpaperResources.isEmpty()) {
                wallpaper.setCid(wallpaperResources.get(0).getCid());

                mMsgSender.send(wallpaperResources.toArray(new CostanzaResource[0]));
                mMsgSender.send(thumbnailResources.toArray(new CostanzaResource[0]));
            }

            // The install pairs the wallpaper cid with the thumbnail cid. It is skipped when the
            // thumbnail could not be made.
            if (!wallpaper.isInstalled() && thumbnailWallpaperCid != -1) {
                mInstaller.install(wallpaper.getCid(), thumbnailWallpaperCid);
            }
        }
    }

    /**
     * Posting keeps sync off the caller's thread; each call queues its own full sync, so repeated
     * commits run several syncs in turn.
     */
    private void postSyncAndRefresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                syncWallpapers();
            }
        });
    }

    /**
     * Sends a set selection request to the accessory.
     */
    private void requestSetWallpaper(int wallpaperCid) {
        // Carries the host selection timestamp so that an OK reply can copy that same value into
        // the accessory timestamp.
        RequestWallpaper req = new RequestWallpaper(-1);
        req.setAction(RequestWallpaper.ACTION_SET);
        req.setWallpaperCid(wallpaperCid);
        req.setTimestamp(mWallpaperStorage.getHostAppSelectionTimestamp());
        mMsgSender.send(req);
    }

    /**
     * Sends a get selection request to the accessory.
     */
    private void requestGetSelectedWallpaper() {
        RequestWallpaper req = new RequestWallpaper(-1);
        req.setAction(RequestWallpaper.ACTION_GET_SELECTED);
        mMsgSender.send(req);
    }

    /**
     * Sends a get all installed request to the accessory.
     */
    private void requestAllInstalled() {
        RequestWallpaper req = new RequestWallpaper(-1);
        req.setAction(RequestWallpaper.ACTION_GET_ALL);
        mMsgSender.send(req);
    }

    /**
     * May be called from whichever thread commits the storage; it only queues work.
     */
    @Override
    public void onCommit() {
        postSyncAndRefresh();
    }

    @Override
    public int getMessageTypeToListenFor() {
        // Only wallpaper responses reach onMessage, which is what makes the cast to
        // ResponseWallpaper below hold.
        return Types.TYPE_WALLPAPER_RSP;
    }

    @Override
    public void onMessage(final CostanzaMessage msg) {
        final ResponseWallpaper resp = (ResponseWallpaper)msg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Responses are matched by the request action they answer; unknown actions are
                // dropped.
                switch (resp.getAction()) {
                    case RequestWallpaper.ACTION_INSTALL:
                    case RequestWallpaper.ACTION_UNINSTALL:
                        mInstaller.handleInstallResponse(resp);
                        break;
                    case RequestWallpaper.ACTION_SET:
                        handleSetSelectionResponse(resp);
                        break;
                    case RequestWallpaper.ACTION_GET_SELECTED:
                        handleGetSelectionResponse(resp);
                        break;
                    case RequestWallpaper.ACTION_GET_ALL:
                        handleAllInstalledResponse(resp);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Handles the accessory response to a set selection request from the host app.
     */
    protected void handleSetSelectionResponse(ResponseWallpaper resp) {
        // On OK the accessory timestamp becomes the host timestamp sent with the request.
        switch (resp.getResult()) {
            case ResponseWallpaper.RESP_CODE_OK:
                mWallpaperStorage
                        .setAccessorySelectionTimestamp(mWallpaperStorage.getHostAppSelectionTimestamp());
                break;
            default:
                // On any failure the host takes a fresh selection timestamp, selects native
                // wallpaper 01 locally and asks the accessory to show it too.
                int wallpaper01 = NativeCids.get(NativeCids.CidKey.WALLPAPER_01);
                mWallpaperStorage.setHostAppSelectionTimestamp();
                // Reverts to wallpaper 1.
                mWallpaperStorage.setWallpaperSelectionFromAccessory(wallpaper01);
                requestSetWallpaper(wallpaper01);

                if (Dbg.e()) {
                    int[] values = resp.getValues();
                    // The failing cid is logged only when the response carries exactly one value.
                    if (values != null && values.length == 1) {
                        int selectedWallpaperCid = values[0];
                        Dbg.e("Failed setting wallpaper 0x%08x (result=%d), reverted to Sony 0.",
                                selectedWallpaperCid, resp.getResult());
                    } else {
                        Dbg.e("Failed setting wallpaper (result=%d), reverted to Sony 0.",
                                resp.getResult());
                    }
                }
                break;
        }
    }

    /**
     * The accessory's list of installed cids updates the installed flags. A sync is then queued so
     * any wallpaper still not installed gets installed.
     */
    private void handleAllInstalledResponse(ResponseWallpaper resp) {
        mWallpaperStorage.setInstalled(resp.getValues());
        postSyncAndRefresh();
    }

    /**
     * Handles the accessory response to a get selection request from the host app.
     */
    private void handleGetSelectionResponse(ResponseWallpaper resp) {
        // A reply with no cid is ignored and leaves all timestamps untouched.
        int[] values = resp.getValues();
        if (values == null || values.length < 1) {
            return;
        }
        int accSelectedWallpaperCid = values[0];
        int accTimestamp = resp.getTimestamp();
        // Seconds since the epoch, cut to int, to compare with the accessory timestamp.
        int currentTimeInSec = (int)(System.currentTimeMillis() / 1000L);

        if (Dbg.v()) {
            Dbg.v("Got wallpaper selection from acc. wallpaperCid=0x%08x, accStamp=%d, currentTime=%d.",
                    accSelectedWallpaperCid, accTimestamp, currentTimeInSec);
            Dbg.v("Current wallpaper selection in host. wallpaperCid=0x%08x, hostStamp=%d.",
                    mWallpaperStorage.getSelectedWallpaperCid(), mWallpaperStorage.getHostAppSelectionTimestamp());
        }

        // Stored before the checks below, so it is recorded even when nothing else changes.
        mWallpaperStorage.setAccessorySelectionTimestamp(accTimestamp);

        // Nothing to do when storage already counts the host selection as synced and both sides
        // name the same wallpaper.
        boolean alreadyInSync = mWallpaperStorage.isHostAppSelectionSynced()
                && accSelectedWallpaperCid == mWallpaperStorage.getSelectedWallpaperCid();
        if (alreadyInSync) {
            if (Dbg.d()) {
                Dbg.d("Skipped syncing wallpaper, already in sync.");
            }
            return;
        }

        // The accessory wins only with a stamp newer than the host's and earlier than now. With
        // host 1000 and now 2000, an accessory stamp of 1500 is adopted. A stamp of 2500 or 1000
        // makes the host send its own choice instead.
        boolean accStampIsChangedAndNotFromTheFuture = mWallpaperStorage
                .getHostAppSelectionTimestamp() < accTimestamp
                && accTimestamp < currentTimeInSec;

        if (accStampIsChangedAndNotFromTheFuture) {
            mWallpaperStorage.setWallpaperSelectionFromAccessory(accSelectedWallpaperCid);
        } else {
            // Inconsistency detected, send the host app selection to the acc.
            requestSetWallpaper(mWallpaperStorage.getSelectedWallpaperCid());
        }
    }

    /**
     * Meant to be followed by a sync. Image provider state is cleared and non-native wallpapers
     * lose their installed flag, so the next sync rebuilds and reinstalls them.
     */
    public void reset() {
        mImageResourceProvider.reset();
        mWallpaperStorage.markNonNativeWallpapersAsNotInstalled();

        // With a host stamp of -2, any accessory stamp above -2 and before now wins the timestamp
        // check in handleGetSelectionResponse.
        mWallpaperStorage.setHostAppSelectionTimestamp(-2);
        // If there is been manually set wallpapers, just update timestamp to have them be synced
        // at next sync flow.
        for (Wallpaper wp : mWallpaperStorage.getAllWallpapers()) {
            if (!wp.isNative() && wp.isSelected()) {
                // A fresh stamp here is compared against the accessory's stamp at the next
                // selection check.
                mWallpaperStorage.setHostAppSelectionTimestamp();
            }
        }
    }

    /**
     * Extension changes are not acted on here; only onSyncFinished does anything among these
     * callbacks.
     */
    @Override
    public void onExtensionsInserted(List<Extension> newExtensions) {
    }

    @Override
    public void onExtensionsUpdated(List<Extension> updatedExtensionsNew, List<Extension> updatedExtensionsOld) {
    }

    @Override
    public void onExtensionsDeleted(List<Extension> deletdExtensions) {
    }

    @Override
    public void onSyncFinished() {
        // The reply is handled in handleAllInstalledResponse, which updates installed flags and
        // then queues a wallpaper sync.
        requestAllInstalled();
    }

}
