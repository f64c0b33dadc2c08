/*
 * Keeps the storage's watch app lists (extensions plus native apps) in step with the installed
 * extensions and with the watch's sorting state. Extension changes arrive through the extension
 * manager's callbacks and through a debounced content observer on a dedicated handler thread, and
 * these lead to rebuilding the storage's extension, non-home-screen and enabled lists in a saved
 * package order. After a sync, control runs as a request chain: ask the watch for disabled apps,
 * then on that response ask for snake status, then send the sort mode and, for custom sort, the
 * ordered cids. Responses are handled on a second handler thread. All shared state lives in
 * MyAppsStorage, whose lists are each locked on their own monitor.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.PersistableObserver;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.preferences.myapps.AppWrapper;
import com.velnenor.smartconnect.hostapp.preferences.myapps.MyAppsStorage;
import com.velnenor.smartconnect.hostapp.preferences.myapps.SmartWatchAppStateListener;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.RequestSortingApps;
import com.velnenor.smartconnect.hostapp.protocol.ResponseSortingApps;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class MyAppsSyncManager implements MyAppsStorage.CommitObserver,
        CommunicationManager.CostanzaMessageListener, ExtensionManager.ExtensionsChangeListener {

    /**
     * Debounce delay in milliseconds: ExtensionObserver reloads only after this long has passed
     * since the last provider change.
     */
    private static final int WAIT_TIME = 3000;

    private static final String TAG = "MyAppsSyncManager";

    /**
     * Key whose persisted value is compared, ignoring case, with the CUSTOM sort mode name when
     * choosing which sort request to send.
     */
    private static final String SORT_MODE_PREFERENCE_KEY = "sort_mode_preference_key";

    private final CostanzaMessageSender mMsgSender;

    private ExtensionObserver mExtensionObserver;

    private final MyAppsStorage mMyAppsStorage;

    /**
     * Scratch table that getExtensions clears and fills through loadSmartConnectExtensions;
     * checkForNewExtensions also clears it.
     */
    private final Hashtable<Long, Extension> mExtensionHash;

    private final ExtensionManager mExtensionManager;

    private final CommunicationManager mCommunicationManager;

    /**
     * Handler on the ExtensionListWaitThread; it runs the initial reload and every debounced
     * reload from ExtensionObserver.
     */
    private Handler mExtensionHandler;

    private HandlerThread mHandlerThread;

    private final Context mContext;

    /**
     * False until updateListWithChangeExtensions first finishes; while false, reloadExtensions
     * rebuilds even if the extension list looks unchanged.
     */
    private boolean mIsExtensionListUpdated;

    /**
     * Handler on its own thread for sorting-app responses, so onMessage returns at once and
     * responses are processed one at a time in arrival order.
     */
    private final Handler mHandler;

    public MyAppsSyncManager(final Context context,
            CidProvider cidProvider, PersistableObserver persistableObserver,
            CostanzaMessageSender msgSender, ExtensionManager extensionManager,
            CommunicationManager communicationManager,
            MyAppsStorage myAppsStorage) {
        mMsgSender = msgSender;
        mContext = context;
        HandlerThread handlerThread = new HandlerThread(
                "WatchFaceHandlerThread");
        // Thread.MAX_PRIORITY is 10, so this sets priority 5.
        handlerThread.setPriority(Thread.MAX_PRIORITY / 2);
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper());
        mExtensionManager = extensionManager;
        mMyAppsStorage = myAppsStorage;
        mCommunicationManager = communicationManager;
        mMyAppsStorage.addCommitObserver(this);
        mExtensionHash = new Hashtable<Long, Extension>();
        // setUpListener creates mExtensionHandler, so it must run before the post below or that
        // post would fail on a null handler; the first reload then runs on the extension thread,
        // not the caller's.
        setUpListener();

        mExtensionHandler.post(new Runnable() {
            @Override
            public void run() {
                reloadExtensions();
            }
        });
    }

    /**
     * Fills in cids still at -1 by matching package names against the extension manager's current
     * list, drops non-home-screen entries that now belong to a parent, and rebuilds the enabled
     * list from the saved one.
     */
    private void updateCids() {
        Dbg.d(TAG, "updateCids");
        ArrayList<Extension> exts = mExtensionManager.getExtensions();

        mMyAppsStorage.updateExtensionsList(exts);

        synchronized (mMyAppsStorage.getEnabledSavedAppsList()) {
            for (AppWrapper app:mMyAppsStorage.getEnabledSavedAppsList()) {

                // A cid of -1 means not yet assigned; when several extensions share the package
                // name, the last match in the list wins.
                if (app.getCid() == -1) {
                    for (Extension extension : exts) {
                        if (extension.getPackageName().equals(app.getPackageName())) {
                            app.setCid(extension.getCid());
                        }
                    }
                }
            }
        }

        synchronized (mMyAppsStorage.getDisabledAppsList()){
            for (AppWrapper disabledApp:mMyAppsStorage.getDisabledAppsList()) {
                if (disabledApp.getCid() == -1) {
                    for (Extension extension : exts) {
                        if (extension.getPackageName().equals(disabledApp.getPackageName())) {
                            disabledApp.setCid(extension.getCid());
                        }
                    }
                }
            }
        }

        // An unassigned entry is dropped when its package now has a relative cid other than -1;
        // removal happens after the loop so the list is not changed while it is being iterated.
        synchronized (mMyAppsStorage.getNoneHomeScreenExtensionsList()){
            ArrayList<AppWrapper> noneHomeScreenExtToRemoved = new ArrayList<AppWrapper>();
            for (AppWrapper noneHomeScreenExt:mMyAppsStorage.getNoneHomeScreenExtensionsList()) {
                if (noneHomeScreenExt.getCid() == -1) {
                    for (Extension extension : exts) {
                        if (extension.getPackageName().equals(noneHomeScreenExt.getPackageName())
                                && extension.getRelativeCid() != -1) {
                            noneHomeScreenExtToRemoved.add(noneHomeScreenExt);
                        }
                    }
                }
            }

            if (noneHomeScreenExtToRemoved.size() > 0) {
                synchronized (mMyAppsStorage.getNoneHomeScreenExtensionsList()){
                    mMyAppsStorage.getNoneHomeScreenExtensionsList().removeAll(noneHomeScreenExtToRemoved);
                }
            }
        }

        // The enabled list is replaced by a copy of the saved list, so it takes the saved order
        // and the cids just filled in.
        synchronized (mMyAppsStorage.getEnabledAppsList()){
            mMyAppsStorage.getEnabledAppsList().clear();
            mMyAppsStorage.getEnabledAppsList().addAll(mMyAppsStorage.getEnabledSavedAppsList());
        }

        if (!mMyAppsStorage.isCustomSort()) {
           mMyAppsStorage.sortAZ();
        }

        mMyAppsStorage.updateLists();
    }

    /**
     * The snake native app is shown only when the watch answers with the unlocked code; any other
     * result removes it.
     */
    void updateSnakeNativeApp(int result){
        if (result == ResponseSortingApps.APPSORTING_RESP_CODE_SNAKE_UNLOCKED) {
            mMyAppsStorage.addSnakeNativeApp();
        } else {
            mMyAppsStorage.removeSnakeNativeApp();
        }
    }

    /**
     * Replaces the disabled set with the cids the watch reported. Example: disabled {A}, cids [B,
     * -1], count 2: A goes back to the apps list, B becomes disabled and leaves the apps list, -1
     * is skipped. The array must hold at least count entries.
     */
    void updateDisabledAppsList(int[] disabledAppsCids, int count){

        // Every currently disabled app is first returned to the apps list so that apps no longer
        // reported come back as enabled.
        if (mMyAppsStorage.getDisabledAppsListSize()>0) {
            for (AppWrapper app:mMyAppsStorage.getDisabledAppsList()) {
                mMyAppsStorage.addToAppsList(app.getCid());
            }

        }
        mMyAppsStorage.getDisabledAppsList().clear();

        // With count 0 the disabled list stays cleared but updateLists is not called.
        if (count == 0) {
            Dbg.e("updateDisabledAppsList, count == 0");
        } else {
            for (int i = 0; i < count; i++) {
                if (!(disabledAppsCids[i] == -1)) {
                     mMyAppsStorage.addDisabledApp(disabledAppsCids[i]);
                     mMyAppsStorage.removeFromAppsList(disabledAppsCids[i]);
                }
            }

            mMyAppsStorage.updateLists();
        }
    }

    private void requestDisabledApps() {
        // Opens the post-sync chain; onMessage answers this by storing the disabled apps and
        // asking for snake status.
        RequestSortingApps req = new RequestSortingApps(-1);
        req.setAction(RequestSortingApps.APPSORTING_REQ_ACTION_GET_DISABLED_APPS);
        mMsgSender.send(req);
    }

    private void requestSnakeAppStatus() {
        RequestSortingApps req = new RequestSortingApps(-1);
        req.setAction(RequestSortingApps.APPSORTING_REQ_ACTION_GET_SNAKE_STATUS);
        mMsgSender.send(req);
    }

    /**
     * Any persisted value other than CUSTOM, including none at all, sends an A-Z sort request with
     * no cid list.
     */
    private void sendSortTypeAndAppsCidsList() {
        RequestSortingApps req = new RequestSortingApps(-1);
        String sortMode = mMyAppsStorage.getPersistedString(SORT_MODE_PREFERENCE_KEY);
        if (SmartWatchAppStateListener.SortMode.CUSTOM.name().equalsIgnoreCase(sortMode)) {
            req.setAction(RequestSortingApps.APPSORTING_REQ_ACTION_CUSTOM_SORT);
            req.setAppsCids(mMyAppsStorage.getSortedCids());
        } else {
            req.setAction(RequestSortingApps.APPSORTING_REQ_ACTION_AZ_SORT);
            req.setAppsCids(null);
        }
        mMsgSender.send(req);
    }

    /**
     * Each storage commit pushes the current sort mode and order to the watch.
     */
    @Override
    public void onCommit() {
        sendSortTypeAndAppsCidsList();
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_SORTINGAPP_RSP;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // The cast relies on getMessageTypeToListenFor limiting delivery to sorting-app responses.
        final ResponseSortingApps resp = (ResponseSortingApps)msg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch(resp.getAction()) {
                    // Acknowledgements of sort requests need no action; only the two query
                    // responses move the chain on.
                    case RequestSortingApps.APPSORTING_REQ_ACTION_CUSTOM_SORT:
                        break;
                    case RequestSortingApps.APPSORTING_REQ_ACTION_AZ_SORT:
                        break;
                    case RequestSortingApps.APPSORTING_REQ_ACTION_GET_DISABLED_APPS:
                        updateDisabledAppsList(resp.getAppsCids(), resp.getCount());
                        // The snake status is requested only after the disabled list is stored,
                        // and the sort order is sent only after the snake app is added or removed,
                        // so the order sent includes both.
                        requestSnakeAppStatus();
                        break;
                    case RequestSortingApps.APPSORTING_REQ_ACTION_GET_SNAKE_STATUS:
                        updateSnakeNativeApp(resp.getResult());
                        sendSortTypeAndAppsCidsList();
                        break;
                }
            }
        });
    }

    @Override
    public void onSyncFinished() {
        Dbg.d("onSyncFinished()");
        reloadExtensions();
        updateCids();
        requestDisabledApps();
    }

    @Override
    public void onExtensionsInserted(List<Extension> newExtensions) {
        // Seeded with the current non-home-screen entries keyed by package name, so existing
        // entries keep their order and duplicates collapse.
        LinkedHashMap<String,AppWrapper> noneHomeScreenExts = new LinkedHashMap<String, AppWrapper>();

        for (AppWrapper app: mMyAppsStorage.getNoneHomeScreenExtensionsList()) {
            noneHomeScreenExts.put(app.getPackageName(),app);
        }

        for (Extension extension : newExtensions) {
            // Packages ending in .ctrl, and extensions with all three API versions at 0, never
            // appear in any list.
            if (!extension.getPackageName().endsWith(".ctrl")
                    && (extension.getNotificationApiVersion() != 0
                    || extension.getControlApiVersion() != 0
                    || extension.getWidgetApiVersion() != 0)) {

                if (extension.getShowOnHomeScreen()) {
                    // Home-screen extensions are appended without a duplicate check;
                    // updateListWithChangeExtensions later keys them by package name.
                    mMyAppsStorage.getExtensionsList().add(extension);
                } else {
                    // Only extensions without a relative cid, that is without a parent, get their
                    // own non-home-screen entry.
                    if (extension.getRelativeCid() == -1) {
                        synchronized (mMyAppsStorage.getNoneHomeScreenExtensionsList()) {
                            if (mMyAppsStorage.getNoneHomeScreenExtensionsList().isEmpty()) {
                                noneHomeScreenExts.put(extension.getPackageName(),
                                        new AppWrapper(extension, false));
                            } else {
                                // Because the map was seeded from this list, the containsKey test
                                // already rejects packages that are present, so the first stored
                                // entry with a different name adds a new one once. Example: stored
                                // [p], new q: p differs and q is absent, so q is added.
                                for (AppWrapper app : mMyAppsStorage.getNoneHomeScreenExtensionsList()) {
                                    if (!app.getPackageName().equals(extension.getPackageName())
                                            && !noneHomeScreenExts.keySet().contains(extension.getPackageName())) {
                                        noneHomeScreenExts.put(extension.getPackageName(),
                                                new AppWrapper(extension, false));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        synchronized (mMyAppsStorage.getNoneHomeScreenExtensionsList()) {
            mMyAppsStorage.getNoneHomeScreenExtensionsList().clear();
            // The list is replaced by the map's values: the previous entries in their old order,
            // then the new ones.
            mMyAppsStorage.getNoneHomeScreenExtensionsList().addAll(noneHomeScreenExts.values());
        }
        updateListWithChangeExtensions(mMyAppsStorage.getExtensionsList());
    }

    @Override
    public void onExtensionsUpdated(List<Extension> updatedExtensionsNew,
            List<Extension> updatedExtensionsOld) {
        // The changed lists are not used; update compares a fresh extension list with the stored
        // one and, if they differ, schedules a debounced reload.
        update();
    }

    @Override
    public void onExtensionsDeleted(List<Extension> deletedExtensions) {

        // Matches are collected first and removed after the loops so no list is changed while it
        // is being iterated.
        List<Extension> extensionsToRemoved = new ArrayList<Extension>();
        List<AppWrapper> noneHomeScreenExtToRemoved = new ArrayList<AppWrapper>();

        for (Extension extension : deletedExtensions) {
            synchronized (mMyAppsStorage.getExtensionsList()){
                // Every extension list entry with the deleted package name is removed, but only
                // the first matching non-home-screen entry is, because of the break below.
                for (Extension ext:mMyAppsStorage.getExtensionsList()) {
                    if (ext.getPackageName().equals(extension.getPackageName())) {
                        extensionsToRemoved.add(ext);
                    }
                }
            }

            synchronized (mMyAppsStorage.getNoneHomeScreenExtensionsList()){
                for (AppWrapper app:mMyAppsStorage.getNoneHomeScreenExtensionsList()) {
                    if (app.getPackageName().equals(extension.getPackageName())) {
                        noneHomeScreenExtToRemoved.add(app);
                        break;
                    }
                }
            }
        }

        if (!extensionsToRemoved.isEmpty()) {
            synchronized (mMyAppsStorage.getExtensionsList()){
                mMyAppsStorage.getExtensionsList().removeAll(extensionsToRemoved);
            }
        }

        if (!noneHomeScreenExtToRemoved.isEmpty()) {
            synchronized (mMyAppsStorage.getNoneHomeScreenExtensionsList()){
                mMyAppsStorage.getNoneHomeScreenExtensionsList().removeAll(noneHomeScreenExtToRemoved);
            }
        }

        updateListWithChangeExtensions(mMyAppsStorage.getExtensionsList());
    }


    private void setUpListener() {
        // Two change sources feed the rebuild: the manager's callbacks arrive on the manager's
        // threads, while provider changes are debounced on a separate ExtensionListWaitThread.
        mExtensionManager.addExtensionsChangeListener(this);

        mHandlerThread = new HandlerThread("ExtensionListWaitThread");
        mHandlerThread.start();
        mExtensionHandler = new Handler(mHandlerThread.getLooper());
        mExtensionObserver = new ExtensionObserver(mExtensionHandler, WAIT_TIME);

        // The true flag also reports changes to URIs below the extension URI.
        mContext.getContentResolver().registerContentObserver(Registration.Extension.URI,
                true, mExtensionObserver);
    }

    /**
     * Teardown order: stop callbacks, drop pending reloads, unregister the observer, then quit the
     * thread. Setting the observer to null turns update into a no-op.
     */
    private synchronized void stopListener() {
        mExtensionManager.removeExtensionsChangeListener(this);

        if (mExtensionObserver != null) {
            mExtensionObserver.removeCallbacksAndMessages();
            mContext.getContentResolver().unregisterContentObserver(mExtensionObserver);
            mExtensionObserver = null;
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    /**
     * Rebuilds when the fetched list differs from the stored one, when no rebuild has finished
     * yet, or when non-home-screen entries exist; the last condition makes every call rebuild
     * while any exist.
     */
    public synchronized void reloadExtensions() {
        ArrayList<Extension> newExtensions = getExtensions();

        if (!newExtensions.equals(mMyAppsStorage.getExtensionsList())
                || !mIsExtensionListUpdated
                || mMyAppsStorage.getNoneHomeScreenExtensionsListSize() != 0) {
            if (mMyAppsStorage.getExtensionsList() != null ){
                updateExtensionPreferenceLists(newExtensions);
            }
        }
    }

    private void updateExtensionPreferenceLists(ArrayList<Extension> newExtensions) {
        // Keyed by package name: a repeated package keeps its first position but takes the later
        // extension.
        LinkedHashMap<String, Extension> extensions = new LinkedHashMap<String, Extension>();

        synchronized (mMyAppsStorage.getNoneHomeScreenExtensionsList()){
            // The non-home-screen list is rebuilt from scratch below instead of being merged.
            mMyAppsStorage.getNoneHomeScreenExtensionsList().clear();
        }

        for (Extension extension : newExtensions) {
            if (!extension.getPackageName().endsWith(".ctrl")
                    && (extension.getNotificationApiVersion() != 0
                    || extension.getControlApiVersion() != 0
                    || extension.getWidgetApiVersion() != 0)) {

                if (extension.getShowOnHomeScreen()) {
                    extensions.put(extension.getPackageName(),extension);
                } else {
                    if (extension.getRelativeCid() == -1) {
                        // While disconnected, packages whose name contains child and extensions
                        // that have a child are left out of the non-home-screen list.
                        if (!mCommunicationManager.isConnected()) {
                            // While disconnected, only add extensions that are neither
                            // child extensions nor have a child
                            if (!extension.getPackageName().contains("child") && extension.getChild() == null) {
                                mMyAppsStorage.getNoneHomeScreenExtensionsList()
                                        .add(new AppWrapper(extension, false));
                            }
                        } else {
                            mMyAppsStorage.getNoneHomeScreenExtensionsList()
                                    .add(new AppWrapper(extension, false));
                        }
                    }
                }
            }
        }

        synchronized (mMyAppsStorage.getExtensionsList()){
            // Extensions hidden from the home screen never enter this list.
            mMyAppsStorage.getExtensionsList().clear();
            mMyAppsStorage.getExtensionsList().addAll(extensions.values());
        }
        updateListWithChangeExtensions(mMyAppsStorage.getExtensionsList());
    }

    /**
     * Rebuilds the enabled and enabled-saved lists from the given extensions and the native apps,
     * in the saved package order when one exists, otherwise alphabetically, then reloads disabled
     * apps and refreshes the storage lists.
     */
    private synchronized void updateListWithChangeExtensions(List<Extension> updatedExtensions) {
        LinkedHashMap<String, Extension> extensions = new LinkedHashMap<String, Extension>();
        AppWrapper appWrapper;
        Extension extension;
        synchronized (updatedExtensions) {
            for(Extension ext:updatedExtensions) {
                extensions.put(ext.getPackageName(), ext);
            }
        }
        synchronized (mMyAppsStorage.getEnabledAppsList()) {
            mMyAppsStorage.getEnabledAppsList().clear();
        }
        synchronized (mMyAppsStorage.getEnabledSavedAppsList()) {
            mMyAppsStorage.getEnabledSavedAppsList().clear();
        }

        ArrayList<String> storedPackageNames = mMyAppsStorage.readAppOrder();
        // With no saved order, all extensions come first, then native apps, and the alphabetical
        // sort sets the final order.
        if (storedPackageNames == null) {
            synchronized (mMyAppsStorage.getEnabledSavedAppsList()){
                for(Entry<String, Extension> entry
                        : extensions.entrySet()) {
                    extension = entry.getValue();
                    mMyAppsStorage.getEnabledSavedAppsList()
                            .add(new AppWrapper(extension, true));
                }

                for(Entry<String, AppWrapper> entry:mMyAppsStorage
                        .getNativeAppMap().entrySet()){
                    appWrapper = entry.getValue();
                    mMyAppsStorage.getEnabledSavedAppsList().add(appWrapper);
                }
            }

            synchronized (mMyAppsStorage.getEnabledAppsList()){
                mMyAppsStorage.getEnabledAppsList()
                        .addAll(mMyAppsStorage.getEnabledSavedAppsList());
                mMyAppsStorage.doAlphabeticalSort();
            }
        } else {
            boolean changed = false;
            // Stale names are removed before new ones are appended. Example: saved [a, b, x],
            // extensions {a, c}, b native, c not disabled: x is dropped, c appended, giving [a, b,
            // c], which is saved.
            changed |= checkForNewExtensions(storedPackageNames, extensions);
            changed |= checkForRemovedExtensions(storedPackageNames, extensions);
            if (changed) {
                mMyAppsStorage.saveAppOrder(storedPackageNames);
            }

            // Saved names that are neither a current extension nor a native app add nothing, so
            // the saved order decides the position of each app.
            for(String packageName : storedPackageNames) {
                synchronized (mMyAppsStorage.getEnabledSavedAppsList()){
                    if(extensions.containsKey(packageName)) {
                        mMyAppsStorage.getEnabledSavedAppsList()
                                .add(new AppWrapper(extensions.get(packageName),true));
                    } else if (mMyAppsStorage.getNativeAppMap().containsKey(packageName)) {
                        mMyAppsStorage.getEnabledSavedAppsList()
                                .add(mMyAppsStorage.getNativeAppMap().get(packageName));
                    }
                }
            }

            synchronized (mMyAppsStorage.getEnabledAppsList()) {
                mMyAppsStorage.getEnabledAppsList()
                        .addAll(mMyAppsStorage.getEnabledSavedAppsList());
            }

            // In A-Z mode the saved order only chooses which apps appear, not where they appear.
            if (!mMyAppsStorage.isCustomSort()) {
                mMyAppsStorage.sortAZ();
            }
        }
        mIsExtensionListUpdated = true;

        mMyAppsStorage.readDisabledApps();

        mMyAppsStorage.updateAppsLists();

        // Only custom sort commits the storage here.
        if (mMyAppsStorage.isCustomSort()) {
            mMyAppsStorage.commit();
        }
    }

    /**
     * Despite its name, appends extensions missing from the saved order unless they are disabled;
     * the disabled names are read again for each missing package, and a null result counts as
     * nothing disabled. The list is changed in place.
     */
    private boolean checkForRemovedExtensions(ArrayList<String> storedPackageNames,
            LinkedHashMap<String, Extension> extensions) {
        boolean changed = false;
        ArrayList<String> packageNamesToAdd = new ArrayList<String>();
        synchronized (storedPackageNames) {
            for (String packageName : extensions.keySet()) {
                if (!storedPackageNames.contains(packageName)) {
                    ArrayList<String> disabledPackageNames = mMyAppsStorage.readDisabledAppsPackageNames();
                    if (disabledPackageNames != null) {
                        if (!disabledPackageNames.contains(packageName)) {
                            packageNamesToAdd.add(packageName);
                        }
                    } else {
                        packageNamesToAdd.add(packageName);
                    }
                }
            }

            // New names go to the end in the extension map's order, so existing custom positions
            // stay.
            if (!packageNamesToAdd.isEmpty()) {
                changed = true;
                storedPackageNames.addAll(packageNamesToAdd);
            }
            return changed;
        }
    }

    /**
     * Despite its name, removes saved names that are neither a current extension nor a native app,
     * and prunes disabled names in the same way; only changes to the saved order count toward the
     * returned flag.
     */
    private boolean checkForNewExtensions(ArrayList<String> storedPackageNames,
            LinkedHashMap<String, Extension> extensions) {
        mExtensionHash.clear();
        boolean changed = false;
        ArrayList<String> packageNamesToRemove = new ArrayList<String>();
        synchronized (storedPackageNames) {
            for(String packageName : storedPackageNames) {
                if(!extensions.containsKey(packageName)
                                && !mMyAppsStorage.getNativeAppMap()
                                .containsKey(packageName)) {
                    packageNamesToRemove.add(packageName);
                }
            }

            if (!packageNamesToRemove.isEmpty()) {
                //Let's remove non existing packages
                storedPackageNames.removeAll(packageNamesToRemove);
                changed = true;
            }

            // Pruning of disabled names is attempted only when the in-memory disabled list is not
            // empty.
            if (!mMyAppsStorage.getDisabledAppsList().isEmpty()) {
                ArrayList<String> disabledPackageNames = mMyAppsStorage.readDisabledAppsPackageNames();
                ArrayList<String> packageNamesToRemoveDisabled = new ArrayList<String>();

                for (String disabledPackageName: disabledPackageNames) {
                    if (!extensions.containsKey(disabledPackageName)
                            && !mMyAppsStorage.getNativeAppMap().containsKey(disabledPackageName)) {
                        packageNamesToRemoveDisabled.add(disabledPackageName);
                    }
                }

                if (!packageNamesToRemoveDisabled.isEmpty()) {
                    mMyAppsStorage.updateDisabledAppsLists(packageNamesToRemoveDisabled);
                }
            }
            return changed;
        }
    }

    /**
     * Runs from the manager's update callback; the actual rebuild is delayed through the observer
     * so several updates in a row lead to one reload.
     */
    private synchronized void update() {
        if (mExtensionObserver != null) {
            //check that we realy have changes
            ArrayList<Extension> extensions = getExtensions();
            if (!mMyAppsStorage.getExtensionsList().equals(extensions)) {
                mExtensionObserver.onChange(true);
            }
        }
    }

    /**
     * @return extensions from the extension manager if connected and not empty,
     * otherwise the locally loaded SmartConnect extensions.
     */
    private ArrayList<Extension> getExtensions() {
        mExtensionHash.clear();
        mExtensionManager.loadSmartConnectExtensions(mExtensionHash);
        // A Hashtable's values come in no defined order, so this fallback list can differ in order
        // from call to call.
        ArrayList<Extension> list = new ArrayList<Extension>(mExtensionHash.values());

        ArrayList<Extension> exts = mExtensionManager.getExtensions();
        if (exts.isEmpty() || !mCommunicationManager.isConnected()) {
            exts = list;
        }
        return exts;
    }

    /**
     * Detect changes in the extensions from the provider.
     */
    private class ExtensionObserver extends ContentObserver {

        /**
         * The ExtensionListWaitThread handler; reloads run there, not on the thread that reports
         * the change.
         */
        private final Handler mHandler;

        private final int mDelay;

        private final Runnable mDelayedRunnable = new Runnable() {
            @Override
            public void run() {
               reloadExtensions();
            }
        };

        public ExtensionObserver(Handler handler, int delay) {
            super(handler);
            if (handler == null) {
                throw new IllegalArgumentException("handler is null");
            }
            mHandler = handler;
            mDelay = delay;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Removing before reposting debounces: a burst of changes inside WAIT_TIME leads to
            // one reload, WAIT_TIME after the last change.
            mHandler.removeCallbacks(mDelayedRunnable);
            mHandler.postDelayed(mDelayedRunnable, mDelay);
        }

        public void removeCallbacksAndMessages() {
            // The null token removes everything queued on the handler, including the constructor's
            // initial reload if it has not run yet.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Refreshes native apps, then pushes the result into the storage lists without reloading
     * extensions.
     */
    public void refreshApps() {
        mMyAppsStorage.refreshNativeApps();
        mMyAppsStorage.updateLists();
    }
}
