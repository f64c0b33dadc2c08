/*
 * Keeps the host's watch faces and their selection in step with the accessory over the Costanza
 * message channel. Storage commits, temporary commits and accessory responses are each posted to
 * one background handler thread, so syncing, temporary sends and response handling run there in
 * the order they were posted. A sync builds each non-native watch face's preview image and
 * component resources and sends them. It then asks the installer to install or uninstall the face,
 * and queries the accessory's selection when the host's selection is not synced. When an extension
 * sync finishes, a get-all request starts the chain: its reply records what is installed and posts
 * a fresh sync, and the selection reply decides whether the host adopts the accessory's choice or
 * pushes its own.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.PersistableObserver;
import com.velnenor.smartconnect.hostapp.costanza.res.CidReferenceTracker;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageBufferPool;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.WatchFaceResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.NativeCids;
import com.velnenor.smartconnect.hostapp.protocol.RequestWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.ResourceWatchFaceComponent;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceSyncManager implements WatchFaceStorage.CommitObserver,
    CommunicationManager.CostanzaMessageListener, ExtensionManager.ExtensionsChangeListener {

  private static final String WATCHFACES_PROVIDER_NAME = "WatchFaces";
  private static final String WATCHFACE_IMAGES_PROVIDER_NAME = "WatchFaceImages";

  private static final String CID_REF_TRACKER_NAME = "WatchFaces";

  private static final String RES_CACHE_CATEGORY = "WatchFaces";

  /*
   * Preview dimensions.
   */
  private static final int WATCHFACE_PREVIEW_WIDTH = 165;
  private static final int WATCHFACE_PREVIEW_HEIGHT = 132;

  private final WatchFaceResourceProvider mWatchFaceProvider;
  private final ImageResourceProvider mImageResourceProvider;

  private final CostanzaMessageSender mMsgSender;

  /**
   * Handler on the dedicated thread started in the constructor; all posted sync and response work
   * runs here one task at a time.
   */
  private final Handler mHandler;

  /**
   * Installer for regular watch faces; onMessage routes its install and uninstall replies back to
   * it.
   */
  private final WatchFaceInstaller mInstaller;
  private final WatchFaceTemporaryInstaller mTemporaryInstaller;

  private final WatchFaceStorage mWatchFaceStorage;
  private final ExtensionManager mExtensionManager;

  public WatchFaceSyncManager(Context context, CidProvider cidProvider, PersistableObserver observer,
      FileStorage resStorage, CostanzaMessageSender msgSender, WatchFaceInstaller watchFaceInstaller,
      WatchFaceTemporaryInstaller watchFaceTemporaryInstaller, WatchFaceStorage watchFaceStorage,
      ExtensionManager extensionManager) {

    // One cache and one CID tracker are shared by both providers, so watch face and image
    // resources are tracked together and loaded through the same FileStorage.
    ResourceCache resCache = new ResourceCache(RES_CACHE_CATEGORY);
    CidReferenceTracker cidRefTracker = new CidReferenceTracker(CID_REF_TRACKER_NAME);

    mWatchFaceProvider = new WatchFaceResourceProvider(WATCHFACES_PROVIDER_NAME, resCache, cidProvider, cidRefTracker);
    mImageResourceProvider = new ImageResourceProvider(WATCHFACE_IMAGES_PROVIDER_NAME, resCache, cidProvider, cidRefTracker,
        new ImageBufferPool(), context);

    mMsgSender = msgSender;

    // Persisted cache and tracker state is loaded before the observer is attached; a null observer
    // is allowed and leaves both unobserved.
    resStorage.loadPersistedState(resCache);
    resStorage.loadPersistedState(cidRefTracker);
    if (observer != null) {
      resCache.addObserver(observer);
      cidRefTracker.addObserver(observer);
    }

    // The thread is started before its looper is read, because getLooper has no looper to return
    // for a HandlerThread that was never started.
    HandlerThread handlerThread = new HandlerThread("WatchFaceHandlerThread");
    handlerThread.setPriority(HandlerThread.NORM_PRIORITY);
    handlerThread.start();
    mHandler = new Handler(handlerThread.getLooper());
    mInstaller = watchFaceInstaller;

    mTemporaryInstaller = watchFaceTemporaryInstaller;
    mWatchFaceStorage = watchFaceStorage;
    // From here on, storage commits reach onCommit and temporary commits reach onTemporaryCommit.
    mWatchFaceStorage.addCommitObserver(this);

    mExtensionManager = extensionManager;
  }

  /**
   * Only non-native watch faces are pushed; native ones are never resent. The accessory's
   * selection is queried only when the host's selection is not marked synced, and the reply is
   * handled in handleGetSelectionResponse.
   */
  protected void syncWatchFaces() {
    if (Dbg.v()) {
      Dbg.v("Syncing watchfaces.");
    }

    List<WatchFace> watchFaces = mWatchFaceStorage.getAllWatchFaces();
    for (WatchFace watchFace : watchFaces) {

      if (!watchFace.isNative()) {
        syncUserWatchFace(watchFace);
      }
    }

    if (!mWatchFaceStorage.isHostAppSelectionSynced()) {
      requestGetSelectedWatchFace();
    }
  }

  /**
   * Synchronized on this manager; builds one component per placed widget, then a single batch of
   * resources, then decides between install and uninstall.
   */
  private synchronized void syncUserWatchFace(WatchFace watchFace) {
    List<CostanzaResource> newResources = new ArrayList<CostanzaResource>();
    List<ResourceWatchFaceComponent> components = new ArrayList<ResourceWatchFaceComponent>();

    // Iterates a copy, so the loop sees a fixed list even if the watch face's own list changes
    // while it runs.
    List<WatchFace.WidgetPosition> orig = new ArrayList<WatchFace.WidgetPosition>(watchFace.getWidgetsPositions());
    for (WatchFace.WidgetPosition widgetPosition : orig) {
      Widget widget = widgetPosition.getWidget();
      if (widget != null) {
        if (!widget.isNative()) {
          // A control extension is preferred over a plain extension for the same package; a widget
          // whose package matches neither is left out of the components, but the watch face is
          // still sent.
          Extension ext = mExtensionManager.getCtrlExtension(widget.getPackageName());
          if (ext == null) {
            ext = mExtensionManager.getExtension(widget.getPackageName());
          }
          if (ext == null) {
            if (Dbg.e()) {
              Dbg.e("Skipped widget. Failed finding extension, %s.", widget.getPackageName());
            }
            continue;
          }

          /* Force an update of the widget's CID. */
          widget.setExtensionCid(ext.getCid());
        }

        ResourceWatchFaceComponent component = new ResourceWatchFaceComponent();
        // Native widgets keep their stored CID; non-native ones carry the CID just copied from
        // their extension.
        component.setWidgetCid(widget.getExtensionCid());
        component.setWidgetTag(widget.getTag());
        component.setScreenBoxLeft(widgetPosition.getX());
        component.setScreenBoxTop(widgetPosition.getY());
        // Screen box edges are inclusive: a widget at x=10, y=20 with width 50 and height 30 spans
        // left 10 to right 59 and top 20 to bottom 49.
        component.setScreenBoxRight(widgetPosition.getX() + widget.getWidth() - 1);
        component.setScreenBoxBottom(widgetPosition.getY() + widget.getHeight() - 1);
        components.add(component);
      }
    }

    // The preview image is resolved first because its CID is embedded in the watch face resource.
    // Both calls append to newResources, which is sent as one array only if something was
    // appended.
    int previewImageCid = mImageResourceProvider.getImage(newResources, watchFace.getThumbnailUriString(),
                                                          WATCHFACE_PREVIEW_WIDTH, WATCHFACE_PREVIEW_HEIGHT,
                                                          ImageResourceProvider.ImageFilter.NONE, true,
                                                          ImageResourceProvider.TargetColorMode.Color16Bit);
    mWatchFaceProvider.getWatchFace(newResources, watchFace.getCid(), components, previewImageCid);
    if (!newResources.isEmpty()) {
      mMsgSender.send(newResources.toArray(new CostanzaResource[0]));
    }

    // A face marked for deletion is uninstalled only if it is installed, and an unmarked face is
    // installed only if it is not yet installed; in the other two cases nothing is sent.
    if (watchFace.isMarkedForDeletion()) {
      if (watchFace.isInstalled()) {
        mInstaller.uninstall(watchFace.getCid());
      }
    } else if (!watchFace.isInstalled()) {
      mInstaller.install(watchFace.getCid());
    }
  }

  /**
   * Builds resources the same way as syncUserWatchFace, but for the storage's temporary watch face
   * and through the temporary installer. Afterwards it may also announce that face as the
   * temporary selection.
   */
  private void sendTemporaryWatchFace() {
    WatchFace wf = mWatchFaceStorage.getTempWatchFace();
    List<CostanzaResource> newResources = new ArrayList<CostanzaResource>();
    List<ResourceWatchFaceComponent> components = new ArrayList<ResourceWatchFaceComponent>();

    List<WatchFace.WidgetPosition> orig = new ArrayList<WatchFace.WidgetPosition>(wf.getWidgetsPositions());
    for (WatchFace.WidgetPosition widgetPosition : orig) {
      Widget widget = widgetPosition.getWidget();
      if (widget != null) {
        if (!widget.isNative()) {
          Extension ext = mExtensionManager.getCtrlExtension(widget.getPackageName());
          if (ext == null) {
            ext = mExtensionManager.getExtension(widget.getPackageName());
          }
          if (ext == null) {
            if (Dbg.e()) {
              Dbg.e("Skipped widget. Failed finding extension, %s.", widget.getPackageName());
            }
            continue;
          }

          /* Force an update of the widget's CID. */
          widget.setExtensionCid(ext.getCid());
        }

        ResourceWatchFaceComponent component = new ResourceWatchFaceComponent();
        component.setWidgetCid(widget.getExtensionCid());
        component.setWidgetTag(widget.getTag());
        component.setScreenBoxLeft(widgetPosition.getX());
        component.setScreenBoxTop(widgetPosition.getY());
        component.setScreenBoxRight(widgetPosition.getX() + widget.getWidth() - 1);
        component.setScreenBoxBottom(widgetPosition.getY() + widget.getHeight() - 1);
        components.add(component);
      }
    }

    int previewImageCid = mImageResourceProvider.getImage(newResources, wf.getThumbnailUriString(),
                                                          WATCHFACE_PREVIEW_WIDTH, WATCHFACE_PREVIEW_HEIGHT,
                                                          ImageResourceProvider.ImageFilter.NONE, true,
                                                          ImageResourceProvider.TargetColorMode.Color16Bit);
    mWatchFaceProvider.getWatchFace(newResources, wf.getCid(), components, previewImageCid);
    if (!newResources.isEmpty()) {
      mMsgSender.send(newResources.toArray(new CostanzaResource[0]));
    }

    if (wf.isMarkedForDeletion()) {
      if (wf.isInstalled()) {
        mTemporaryInstaller.uninstall(wf.getCid());
      }
    } else if (!wf.isInstalled()) {
      mTemporaryInstaller.install(wf.getCid());
    }

    // While the host's selection is unsynced, the accessory is told which face is temporarily
    // selected. The request carries three CID slots, with the temporary face first and the other
    // two -1, and is stamped with the host's selection timestamp.
    if (!mWatchFaceStorage.isHostAppSelectionSynced()) {
      /*
       * Notify the accessory of the temporarily selected watchface.
       */
      RequestWatchFace tempReq = new RequestWatchFace(-1);
      tempReq.setAction(RequestWatchFace.ACTION_SET_TEMPORARY_WATCHFACE);
      int[] values = new int[] { wf.getCid(), -1, -1 };
      tempReq.setValues(values);
      tempReq.setTimestamp(mWatchFaceStorage.getHostAppSelectionTimestamp());
      mMsgSender.send(tempReq);
    }
  }

  /**
   * Posting instead of calling directly keeps commit callbacks off the caller's thread and orders
   * the sync after any work already queued.
   */
  private void postSyncAndRefresh() {
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        syncWatchFaces();
      }
    });

  }

  private void postTemporaryWatchFace() {
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        sendTemporaryWatchFace();
      }
    });

  }

  /**
   * Sends the given CIDs as the selection, stamped with the host's selection timestamp; a
   * successful reply copies that same timestamp into the accessory timestamp.
   */
  private void requestSetWatchFaces(int[] watchFaceCid) {
    RequestWatchFace req = new RequestWatchFace(-1);
    req.setAction(RequestWatchFace.ACTION_SET);
    req.setValues(watchFaceCid);

    req.setTimestamp(mWatchFaceStorage.getHostAppSelectionTimestamp());
    mMsgSender.send(req);
  }

  private void requestGetSelectedWatchFace() {
    RequestWatchFace req = new RequestWatchFace(-1);
    req.setAction(RequestWatchFace.ACTION_GET_SELECTED);
    mMsgSender.send(req);
  }

  /**
   * Its reply, handled by handleAllInstalledResponse, records the installed faces and triggers a
   * full sync.
   */
  private void requestAllInstalled() {
    RequestWatchFace req = new RequestWatchFace(-1);
    req.setAction(RequestWatchFace.ACTION_GET_ALL);
    mMsgSender.send(req);
  }

  /**
   * Its reply only updates the storage's current-selected watch face.
   */
  private void requestGetCurrentSelected() {
    RequestWatchFace req = new RequestWatchFace(-1);
    req.setAction(RequestWatchFace.ACTION_GET_CURRENT_SELECTED);
    mMsgSender.send(req);
  }

  @Override
  public void onCommit() {
    postSyncAndRefresh();
  }

  @Override
  public void onTemporaryCommit() {
    postTemporaryWatchFace();
  }

  /**
   * onMessage casts each message to ResponseWatchFace, relying on only this message type being
   * delivered here.
   */
  @Override
  public int getMessageTypeToListenFor() {
    return Types.TYPE_CLOCK_RSP;
  }

  @Override
  public void onMessage(CostanzaMessage msg) {
    // The cast happens on the delivering thread, but the handling is posted so it runs serialized
    // with syncs. Actions not listed in the switch are ignored.
    final ResponseWatchFace resp = (ResponseWatchFace) msg;
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        switch (resp.getAction()) {
        case RequestWatchFace.ACTION_INSTALL:
        case RequestWatchFace.ACTION_UNINSTALL:
          mInstaller.handleInstallResponse(resp);
          break;
        case RequestWatchFace.ACTION_SET:
          handleSetSelectionResponse(resp);
          break;
        case RequestWatchFace.ACTION_GET_SELECTED:
          handleGetSelectionResponse(resp);
          break;
        case RequestWatchFace.ACTION_GET_ALL:
          handleAllInstalledResponse(resp);
          break;
        case RequestWatchFace.ACTION_GET_CURRENT_SELECTED:
          handleGetCurrentSelectedResponse(resp);
          break;
        case RequestWatchFace.ACTION_INSTALL_TEMPORARY:
        case RequestWatchFace.ACTION_UNINSTALL_TEMPORARY:
          mTemporaryInstaller.handleInstallTemporaryResponse(resp);
          break;
        }

      }
    });
  }

  /**
   * Handles the accessory's response to a set selection request. On failure
   * the selection is reverted to the Hero watchface.
   *
   * @param resp
   *          The watchface response.
   */
  protected void handleSetSelectionResponse(ResponseWatchFace resp) {
    switch (resp.getResult()) {
    case ResponseWatchFace.RESP_CODE_OK:
      // Success copies the host timestamp into the accessory timestamp, recording both sides as
      // holding the same selection.
      mWatchFaceStorage.setAccessorySelectionTimestamp(mWatchFaceStorage.getHostAppSelectionTimestamp());
      break;

    default:
      // On any other result the host restamps its selection, replaces it with the native standby
      // face and asks the accessory to select that face in the first of three slots.
      int heroCid = NativeCids.get(NativeCids.CidKey.STANDBY_APP_HERO);
      mWatchFaceStorage.setHostAppSelectionTimestamp();
      mWatchFaceStorage.clearSelectedWatchFaces();
      mWatchFaceStorage.setWatchFaceSelectionFromAccessory(heroCid);

      int[] newCids = { heroCid, -1, -1 };
      requestSetWatchFaces(newCids);

      if (Dbg.e()) {
        int[] values = resp.getValues();
        // The failed CID is logged only when the reply carries exactly one value.
        if (values != null && values.length == 1) {
          int selectedWatchFaceCid = values[0];
          Dbg.e("Failed setting watchface 0x%08x (result=%d), reverted to Hero.", selectedWatchFaceCid, resp.getResult());
        } else {
          Dbg.e("Failed setting watchface (result=%d), reverted to Hero.", resp.getResult());
        }
      }
      break;
    }
  }

  private void handleAllInstalledResponse(ResponseWatchFace resp) {
    // Installed flags are replaced with the accessory's list before the sync is posted, so that
    // sync installs only faces the accessory lacks and uninstalls only marked faces it still has.
    mWatchFaceStorage.setInstalled(resp.getValues());
    mWatchFaceStorage.setAccessorySelectionTimestamp(resp.getTimestamp());

    postSyncAndRefresh();

  }

  /**
   * Handles the accessory's selected watchfaces. Takes over the accessory
   * selection when its timestamp is later than the host app's, otherwise sends
   * the host app's selection to the accessory.
   *
   * @param resp
   *          The watchface response; its timestamp is in seconds.
   */
  private void handleGetSelectionResponse(ResponseWatchFace resp) {
    int[] values = resp.getValues();
    // A reply with no values is ignored entirely and leaves the accessory timestamp unchanged.
    if (values != null && values.length >= 1) {
      int accSelectedWatchFaceCid = values[0];
      int accTimestamp = resp.getTimestamp();
      // Current time is taken as int epoch seconds to match the accessory's int timestamp.
      int currentTimeInSec = (int) (System.currentTimeMillis() / 1000L);

      if (Dbg.v()) {
        Dbg.v("Got watchface selection from acc. watchFaceCid=0x%08x, accStamp=%d, currentTime=%d.", accSelectedWatchFaceCid, accTimestamp,
            currentTimeInSec);
      }

      mWatchFaceStorage.setAccessorySelectionTimestamp(accTimestamp);
      // Nothing is sent when the host is already synced and the reply names exactly the selected
      // faces.
      if (mWatchFaceStorage.isHostAppSelectionSynced() && mWatchFaceStorage.areWatchFacesSelected(values)) {
        if (Dbg.d()) {
          Dbg.d("Skipped syncing watchface, already in sync.");
        }
      } else {
        // The accessory wins only if its stamp is newer than the host's and not in the future.
        // With host 100, accessory 200 and now 300, the accessory's CIDs are adopted. With
        // accessory 400 and now 300, or accessory 50, the host resends its own selection and asks
        // which face is current.
        if (mWatchFaceStorage.getHostAppSelectionTimestamp() < accTimestamp && accTimestamp < currentTimeInSec) {
          mWatchFaceStorage.setHostAppSelectionTimestamp(accTimestamp);
          mWatchFaceStorage.setWatchFaceSelectionCidsFromAccessory(values);
        } else {
          requestSetWatchFaces(mWatchFaceStorage.getSelectedWatchFacesCid());
          requestGetCurrentSelected();
        }
      }

    }
  }

  /**
   * Only the first value is read; a null or empty reply changes nothing.
   */
  private void handleGetCurrentSelectedResponse(ResponseWatchFace resp) {
    int[] values = resp.getValues();
    if (values != null && values.length >= 1) {
      int currentSelectedWatchFaceCid = values[0];
      mWatchFaceStorage.setCurrentSelectedWatchFace(currentSelectedWatchFaceCid);
    }
  }

  public void reset() {
    // Providers are reset and non-native faces are marked not installed, so the next sync installs
    // them again.
    mImageResourceProvider.reset();
    mWatchFaceProvider.reset();
    mWatchFaceStorage.markNonNativeWatchFacesAsNotInstalled();
    /*
     * Set the widget properties to 'dirty' state that enforces sync to the
     * accessory.
     */
    mWatchFaceStorage.setHostAppSelectionTimestamp(-2);
    // The -2 stamp stays only when no non-native face is selected and the persisted first host
    // selection key reads 0; otherwise setHostAppSelectionTimestamp() replaces it.
    List<WatchFace> list = mWatchFaceStorage.getAllWatchFaces();
    for (WatchFace wf : list) {
      if (!wf.isNative() && wf.isSelected()) {
        mWatchFaceStorage.setHostAppSelectionTimestamp();
      }
    }
    if (mWatchFaceStorage.getPersistedInt(mWatchFaceStorage.getHostAppSelectedWatchFaceKey(0)) != 0) {
      mWatchFaceStorage.setHostAppSelectionTimestamp();
    }

  }

  @Override
  public void onExtensionsInserted(List<Extension> newExtensions) {}

  @Override
  public void onExtensionsDeleted(List<Extension> deletedExtensions) {}

  @Override
  public void onExtensionsUpdated(List<Extension> updatedExtensionsNew, List<Extension> updatedExtensionsOld) {
  }

  /**
   * Called when extension syncing ends; the get-all request starts the chain that refreshes
   * installed state and then syncs the watch faces.
   */
  @Override
  public void onSyncFinished() {
    requestAllInstalled();
  }
}
