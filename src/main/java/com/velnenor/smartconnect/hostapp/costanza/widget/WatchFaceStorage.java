/*
 * Keeps the phone-side list of watch faces and which of them are selected, installed or marked for
 * deletion, and writes that state to storage. The list is built by putting every native face from
 * NativeWatchFaceConfig first, with its selected flag taken from three preference slots. User-made
 * faces read back by Java serialization follow. Each commit writes the user faces to the storage
 * file and the selected CIDs to the preference slots, then tells the CommitObservers. The
 * selection count lives in the static WatchFaceListActivity.mSelectedCount, so every select or
 * deselect here must keep it in step with the selected flags. Host and accessory selection
 * timestamps in the same preferences record whether the two sides agree.
 */
package com.velnenor.smartconnect.hostapp.costanza.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.FileStorage;
import com.velnenor.smartconnect.hostapp.costanza.db.Persistable;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.WatchFaceListActivity;
import com.velnenor.smartconnect.hostapp.protocol.NativeCids;
import com.velnenor.smartconnect.hostapp.util.UriUtil;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class WatchFaceStorage extends FileStorage {

    /**
     * Kept for resource lookups and default SharedPreferences access after construction.
     */
    private final Context mContext;

    /**
     * Source of fresh widget data; the list registers itself on it as a change listener in the
     * constructor.
     */
    private final WidgetProvider mWidgetProvider;

    /**
     * Preference keys for the selected watch faces.
     */
    private static final String HOSTAPP_SELECTED_WF_KEY0 = "hostapp_selected_watchface_0";
    /**
     * Slot 1 of the three selected-CID preference keys; getHostAppSelectedWatchFaceKey maps
     * indexes to these keys.
     */
    private static final String HOSTAPP_SELECTED_WF_KEY1 = "hostapp_selected_watchface_1";
    private static final String HOSTAPP_SELECTED_WF_KEY2 = "hostapp_selected_watchface_2";

    /**
     * Seconds-since-epoch value written whenever the phone UI changes the selection; compared with
     * the accessory timestamp by isHostAppSelectionSynced.
     */
    private static final String HOSTAPP_SELECTION_TIMESTAMP_KEY =
            "watchface_hostapp_selection_timestamp";

    /**
     * Holds a single CID; it is read and written only through get/setCurrentSelectedWatchFace.
     */
    private static final String HOSTAPP_SET_CURRENT_SELECTED =
            "hostapp_set_current_selected";

    /**
     * Timestamp of the last selection reported by the accessory; only written through
     * setAccessorySelectionTimestamp.
     */
    private static final String ACCESSSORY_SELECTION_TIMESTAMP_KEY =
            "watchface_accessory_selection_timestamp";

    /**
     * Folder name handed to FileStorage through getStorageFolder.
     */
    private static final String STORAGE_FOLDER = "watchfaces";

    // DO NOT FORGET TO INCREMENT WHEN ADDING/REMOVING/EDITING PERSISTABLES
    private static final int STORAGE_VERSION = 17;

    /**
     * The one shared list; most methods that read or change it synchronize on this object, and
     * commit holds the same lock while persisting.
     */
    PersistableWatchFaceList mWatchFaces = new PersistableWatchFaceList();

    /**
     * Upper bound for selected faces, matching the three preference slots and the three entries of
     * getSelectedWatchFacesCid.
     */
    public static final int MAX_SELECTED_WATCHFACES = 3;

    /**
     * Cap on the list size in addWatchFace, counting the 14 native faces and faces marked for
     * deletion, so at most 5 live user faces fit when none are marked.
     */
    public static final int MAX_WATCHFACE_NUMBER = 19;

    /* Used for currently selected temporary WatchFace. */
    private WatchFace mTempWatchFace;

    /**
     * Callback for storage changes: onCommit follows a persisted commit, onTemporaryCommit follows
     * a change to the temporary watch face that is not written to the file.
     */
    public interface CommitObserver {
        void onCommit();

        void onTemporaryCommit();
    }

    /**
     * The stored form of the watch face list: persist and loadPersistedState define the file
     * layout, and widget change events trigger refreshWidgets.
     */
    private class PersistableWatchFaceList extends ArrayList<WatchFace> implements Persistable,
            WidgetProvider.WidgetChangeListener {
        /**
         * Applies only if the list object itself is serialized; each WatchFace is written
         * separately in persist.
         */
        private static final long serialVersionUID = -2531832984120822770L;

        @Override
        public String persistableName() {
            // Returns the nested class's binary name, so renaming or moving this class changes the
            // name it is stored under.
            return getClass().getName();
        }

        @Override
        public void persist(DataOutputStream outputStream) throws IOException {

            // Never persist preloaded watchfaces!
            ArrayList<WatchFace> persistableWatchFaces = new ArrayList<WatchFace>();
            // Native faces are rebuilt from NativeWatchFaceConfig on every load, so only user
            // faces need to go into the file.
            for (WatchFace watchFace : this) {
                if (!watchFace.isNative()) {
                    persistableWatchFaces.add(watchFace);
                }
            }
            int index = 0;
            // Selected CIDs go to preferences rather than the file, since native faces are not in
            // the file and need their selection restored in getNativeWatchFaces.
            WatchFace[] selectedWatchFaces = getSelectedWatchFaces();
            if (null != selectedWatchFaces) {
                for (WatchFace watchFace : selectedWatchFaces) {
                    if (watchFace.isSelected()) {
                        // Slots fill in list order; an index above 2 maps back to key 0 in
                        // getHostAppSelectedWatchFaceKey.
                        persistInt(getHostAppSelectedWatchFaceKey(index++), watchFace.getCid());
                    }
                }
                // Clears the slots left unused, so a face that was deselected is not restored as
                // selected; for example, with one selected face slots 1 and 2 get 0, which
                // getNativeWatchFaces skips.
                if (index < MAX_SELECTED_WATCHFACES) {
                    for (; index < MAX_SELECTED_WATCHFACES; index++) {
                        persistInt(getHostAppSelectedWatchFaceKey(index), 0);
                    }
                }
            }
            // File layout is an int count followed by that many serialized WatchFace objects;
            // loadPersistedState must read it in the same order.
            ObjectOutputStream objectOutStream = new ObjectOutputStream(
                    outputStream);
            objectOutStream.writeInt(persistableWatchFaces.size());
            for (WatchFace watchFace : persistableWatchFaces) {
                objectOutStream.writeObject(watchFace);
            }
            // Closing the object stream also closes the DataOutputStream handed in by FileStorage.
            objectOutStream.close();
        }

        @Override
        public void loadPersistedState(DataInputStream inputStream)
                throws IOException {
            // Native faces are added before the file is read, so they always head the list and
            // appear even when the file is empty or unreadable.
            addAll(getNativeWatchFaces(mContext));
            ObjectInputStream objectInStream = new ObjectInputStream(inputStream);
            int noSavedWatchFaces = 0;
            try {
                // An empty stream ends here with EOF, leaving the count at 0 so only native faces
                // are loaded.
                noSavedWatchFaces = objectInStream.readInt();
            } catch (EOFException eofe) {
                if (Dbg.d()) {
                    Dbg.e("Could not load WatchFaces file", eofe);
                }
            }

            try {
                for (int i = 0; i < noSavedWatchFaces; i++) {
                    try {
                        // Any other IOException in this loop propagates to the caller after the
                        // finally block closes the stream.
                        WatchFace nextWatchFace = (WatchFace) objectInStream.readObject();
                        add(nextWatchFace);
                    } catch (ClassNotFoundException cnfe) {
                        if (Dbg.d()) {
                            Dbg.e("Could not read watchFaces from stream", cnfe);
                        }
                        // Stop reading at the first unreadable watch face
                        break;
                    }
                }
            } finally {
                objectInStream.close();
            }

            // Reached after both a zero count in the file and an EOF on the count.
            if (noSavedWatchFaces <= 0) {
                Dbg.d("WatchFaces storage empty");
            }

            // Widget objects read from the file are swapped for the provider's current ones, and
            // any widget the provider no longer knows is dropped.
            refreshWidgets();

            Dbg.d("LOADED STATE: " + this.size());

        }

        /**
         * For each position, the stored widget is looked up in the provider by package name and
         * tag. A hit replaces the stored widget in that position; a miss removes it from the face.
         * Returns true only if some widget was removed, so a caller knows whether a commit is
         * needed. Synchronized on the list itself, the same monitor the storage methods lock.
         */
        private synchronized boolean refreshWidgets() {
            boolean changesMade = false;
            if (mWidgetProvider == null) {
                if (Dbg.e()) {
                    Dbg.d("WidgetProvider does not exist, widgets not updated");
                }
            } else {
                Iterator<WatchFace> iterator = this.iterator();
                while (iterator.hasNext()) {
                    WatchFace wFace = iterator.next();
                    // Iterates over a copy of the positions because removeWidget changes the
                    // face's own list, which would break a live iterator.
                    ArrayList<WatchFace.WidgetPosition> positionList = new ArrayList<WatchFace.WidgetPosition>(
                            wFace.getWidgetsPositions());
                    Iterator<WatchFace.WidgetPosition> wpIterator = positionList.iterator();
                    while (wpIterator.hasNext()) {
                        WatchFace.WidgetPosition wp = wpIterator.next();
                        if (Dbg.d()) {
                            Dbg.d("Reloading widget data: %s", wp.getWidget());
                        }

                        Widget w = wp.getWidget();
                        // Positions with no widget are left as they are.
                        if (w != null) {
                            Widget freshWidget = mWidgetProvider.getWidget(w.getPackageName(),
                                    w.getTag());
                            if (freshWidget != null) {
                                wp.setWidget(freshWidget);
                            } else {
                                if (Dbg.d()) {
                                    Dbg.w("Removing widget: %s, not found in provider", w);
                                }
                                wFace.removeWidget(w, false);
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            return changesMade;
        }

        @Override
        public void onWidgetsChanged() {
            // Only a removal triggers commit; widgets that were only replaced are not persisted
            // here.
            boolean widgetsChanged = refreshWidgets();

            if (widgetsChanged) {
                commit();
            }
        }
    }

    /**
     * The listener is registered before loading, and loadWatchFaces runs inside the constructor,
     * so the list is filled as soon as the object exists.
     */
    public WatchFaceStorage(Context context,
            WidgetProvider widgetProvider) {
        super(context);
        mContext = context;
        mWidgetProvider = widgetProvider;
        mWidgetProvider.addWidgetChangeListener(mWatchFaces);
        loadWatchFaces();
    }

    /**
     * Loads the watchfaces if any are stored. If the watchfaces storage is empty, the storage is
     * persisted and loaded again.
     */
    private void loadWatchFaces() {
        // The list's own loader adds every native face before reading, so an empty list here means
        // that loader added nothing. The empty list is then persisted and loaded a second time.
        loadPersistedState(mWatchFaces);
        if (mWatchFaces.isEmpty()) {
            persist(mWatchFaces);
            loadPersistedState(mWatchFaces);
        }
    }

    private void notifyCommitObservers() {
        // CopyOnWriteArraySet lets observers add or remove themselves during this loop without a
        // ConcurrentModificationException.
        for (final CommitObserver commitObserver : mCommitObservers) {
            commitObserver.onCommit();
        }
    }

    private void notifyTemporaryCommitObservers() {
        for (final CommitObserver commitObserver : mCommitObservers) {
            commitObserver.onTemporaryCommit();
        }
    }

    /**
     * Commits any changes on watchfaces to storage. Currently only supports commit of a complete
     * storage. We don't have change tracking, so it's either all or nothing :) Calls all observers
     * listening for a commit to happen.
     */
    public void commit() {
        Dbg.w("Commit called");
        // Observers are notified after the lock is released, except when commit is reached from a
        // method that already holds it, such as removeWatchFace.
        synchronized (mWatchFaces) {
            persist(mWatchFaces);
        }
        notifyCommitObservers();
    }

    public void temporaryCommit() {
        // Only notifies; nothing is written, so the temporary face lasts only as long as this
        // object.
        notifyTemporaryCommitObservers();
    }

    /**
     * Builds one CostanzaWatchFace per NativeWatchFaceConfig constant, in declaration order. Each
     * gets its name and thumbnail from resources and is marked selected if its CID is found in one
     * of the three preference slots. A slot holding 0 counts as empty.
     */
    private List<WatchFace> getNativeWatchFaces(Context context) {
        ArrayList<WatchFace> watchFaces = new ArrayList<WatchFace>();
        ArrayList<Integer> savedSelectedNativeWatchfaces = new ArrayList<Integer>();
        for (int index = 0; index < MAX_SELECTED_WATCHFACES; index++) {
            int cid = getPersistedInt(getHostAppSelectedWatchFaceKey(index));
            if (cid != 0) {
                savedSelectedNativeWatchfaces.add(Integer.valueOf(cid));
            }
        }
        for (final NativeWatchFaceConfig nativeWatchFaceConfig : NativeWatchFaceConfig
                .values()) {
            final WatchFace watchFace = new CostanzaWatchFace(nativeWatchFaceConfig.getCid());
            // -1 is the enum's marker for no name resource; every constant listed supplies one, so
            // the enum-name fallback is unused for them.
            if (nativeWatchFaceConfig.getTextResId() != -1) {
                watchFace.setName(context.getResources().getString(
                        nativeWatchFaceConfig.getTextResId()));
            } else {
                watchFace.setName(nativeWatchFaceConfig.name());
            }
            watchFace.setThumbnailUriString(UriUtil.resIdtoUriString(
                    nativeWatchFaceConfig.mPreviewResId, context));
            watchFaces.add(watchFace);
            // Only native faces take their selection from preferences here.
            if (savedSelectedNativeWatchfaces.contains(watchFace.getCid())) {
                watchFace.setSelected(true);
            }
        }

        return watchFaces;
    }

    /**
     * Refreshes the names of the native watch faces.
     */
    public void refreshNativeWatchFaces() {
        // Run after the locale changes so native names follow the new resources. Each native face
        // is found with indexOf on a fresh face built from the same CID, so every native face is
        // expected to be in the list already, as the loader adds them all.
        for (final NativeWatchFaceConfig nativeWatchFaceConfig : NativeWatchFaceConfig.values()) {
            final WatchFace watchFace = new CostanzaWatchFace(nativeWatchFaceConfig.getCid());
            int indexInList = mWatchFaces.indexOf(watchFace);
            String newWatchfaceName = mContext.getResources().getString(
                    nativeWatchFaceConfig.getTextResId());
            mWatchFaces.get(indexInList).setName(newWatchfaceName);
        }
    }

    /**
     * Enum identifying all available native watch faces shipped with the app.
     */
    public enum NativeWatchFaceConfig {

        /**
         * Order here sets the order of native faces in the list. Each constant ties a native CID
         * key to a preview drawable and a name string.
         */
        HERO(NativeCids.CidKey.STANDBY_APP_HERO,
                R.drawable.watch_face_list_digital1,
                R.string.watch_face_name_hero), DIGITAL1(
                NativeCids.CidKey.STANDBY_APP_DIGITAL1,
                R.drawable.watch_face_list_digital2,
                R.string.watch_face_name_digital_1), DIGITAL2(
                NativeCids.CidKey.STANDBY_APP_DIGITAL2,
                R.drawable.watch_face_list_digital3,
                R.string.watch_face_name_digital_2), ANALOGUE1_BLACK(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE1_BLACK,
                R.drawable.watch_face_list_analog1_black,
                R.string.watch_face_name_analogue_1_black), ANALOGUE1_WHITE(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE1_WHITE,
                R.drawable.watch_face_list_analog1_white,
                R.string.watch_face_name_analogue_1_white), ANALOGUE2_BLACK(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE2_BLACK,
                R.drawable.watch_face_list_analog2_black,
                R.string.watch_face_name_analogue_2_black), ANALOGUE2_WHITE(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE2_WHITE,
                R.drawable.watch_face_list_analog2_white,
                R.string.watch_face_name_analogue_2_white), ANALOGUE3(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE3,
                R.drawable.watch_face_list_analog3,
                R.string.watch_face_name_analogue_3), ANALOGUE4(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE4,
                R.drawable.watch_face_list_analog4,
                R.string.watch_face_name_analogue_4), ANALOGUE5(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE5,
                R.drawable.watch_face_list_analog5,
                R.string.watch_face_name_analogue_5), ANALOGUE6(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE6,
                R.drawable.watch_face_list_analog6,
                R.string.watch_face_name_analogue_green), DIGITAL3(
                NativeCids.CidKey.STANDBY_APP_DIGITAL_YELLOW,
                R.drawable.watch_face_list_digital4,
                R.string.watch_face_name_digital_yellow), ANALOGUE7(
                NativeCids.CidKey.STANDBY_APP_ANALOGUE7,
                R.drawable.watch_face_list_analog7,
                R.string.watch_face_name_analogue_pruple), DIGITAL4(
                NativeCids.CidKey.STANDBY_APP_DIGITAL_PINK,
                R.drawable.watch_face_list_digital5,
                R.string.watch_face_name_digital_pink);

        /**
         * Resolved once through NativeCids.get when the enum is initialized.
         */
        private final int mStandbyDefinitionCid;
        private final int mPreviewResId;
        private final int mNameResId;

        /**
         * Defaults both the preview and the name resource to -1.
         */
        private NativeWatchFaceConfig(NativeCids.CidKey defCidKey) {
            this(defCidKey, -1);
        }

        /**
         * Defaults the name resource to -1, which getNativeWatchFaces treats as a request to use
         * the enum constant's name.
         */
        private NativeWatchFaceConfig(NativeCids.CidKey defCidKey, int previewResId) {
            this(defCidKey, previewResId, -1);
        }

        private NativeWatchFaceConfig(NativeCids.CidKey cidKey, int previewResId,
                int nameResId) {
            mPreviewResId = previewResId;
            mStandbyDefinitionCid = NativeCids.get(cidKey);
            mNameResId = nameResId;
        }

        public int getCid() {
            return mStandbyDefinitionCid;
        }

        public int getPreviewResId() {
            return mPreviewResId;
        }

        public int getTextResId() {
            return mNameResId;
        }
    }

    @Override
    protected String getStorageFolder() {
        return STORAGE_FOLDER;
    }

    @Override
    protected int getStorageVersion() {
        // Returned to FileStorage alongside the folder; the value must change whenever the stored
        // layout of the persisted list changes, as the comment above the constant requires.
        return STORAGE_VERSION;
    }

    /**
     * @return List of watch faces in storage which are not marked for delete.
     */
    public List<WatchFace> getWatchFaces() {
        // Filters a sorted copy, so the stored list is untouched and the order from
        // getAllWatchFaces is kept.
        List<WatchFace> returnList = getAllWatchFaces();
        Iterator<WatchFace> itr = returnList.iterator();
        while (itr.hasNext()) {
            if (itr.next().isMarkedForDeletion()) {
                itr.remove();
            }
        }
        return returnList;
    }

    public synchronized WatchFace getTempWatchFace() {
        // Returns the field as is, including null when no temporary face was set.
        return mTempWatchFace != null ? mTempWatchFace : null;
    }

    /**
     * @return List of all watch faces in storage including watch faces marked for delete
     */
    public List<WatchFace> getAllWatchFaces() {
        // Works on a copy, so callers may reorder or trim the result freely.
        ArrayList<WatchFace> returnList =
                new ArrayList<WatchFace>(mWatchFaces);
        // User faces come first, newest edit first, then native faces. Collections.sort is stable,
        // so natives keep their declaration order. Example: user faces edited at 200 and 100 plus
        // native HERO sort as [200, 100, HERO].
        Collections.sort(returnList, new Comparator<WatchFace>() {
            @Override
            public int compare(WatchFace lhs, WatchFace rhs) {
                if (lhs.isNative() && !rhs.isNative()) {
                    return 1;
                }
                if (!lhs.isNative() && rhs.isNative()) {
                    return -1;
                }
                if (!lhs.isNative() && !rhs.isNative()) {
                    return Long.compare(rhs.getLastEditedTime(), lhs.getLastEditedTime());
                }
                return 0;
            }
        });
        return returnList;
    }

    /**
     * @return The Watch face if exists, otherwise null
     */
    public WatchFace getWatchFace(int cid) {
        synchronized (mWatchFaces) {
            // Linear scan returning the first match; faces marked for deletion are returned too.
            for (WatchFace watchFace : mWatchFaces) {
                if (watchFace.getCid() == cid) {
                    return watchFace;
                }
            }
            return null;
        }
    }

    /**
     * Holds each observer once; a second add of the same observer has no effect.
     */
    private final CopyOnWriteArraySet<CommitObserver> mCommitObservers = new CopyOnWriteArraySet<CommitObserver>();

    public void addCommitObserver(CommitObserver commitObserver) {
        mCommitObservers.add(commitObserver);
    }

    public void removeCommitObserver(CommitObserver commitObserver) {
        mCommitObservers.remove(commitObserver);
    }

    public void addWatchFace(WatchFace watchFace) {
        synchronized (mWatchFaces) {
            // Size includes native faces and faces marked for deletion, so the check counts them
            // against the limit.
            if (mWatchFaces.size() >= MAX_WATCHFACE_NUMBER) {
                if (Dbg.d()) {
                    Dbg.w("WatchFace not added, watchface number limit exceeded");
                }
                return;
            }
            // Adding does not commit; the caller must call commit to persist the new face.
            if (!mWatchFaces.contains(watchFace)) {
                mWatchFaces.add(watchFace);
            } else if (Dbg.d()) {
                Dbg.w("WatchFace not added, already existed");
            }
        }
    }

    /**
     * Remove Watch Face completely
     */
    private void removeWatchFace(WatchFace watchFace) {
        // commit runs while the lock is held; commit takes the same lock again, which Java allows
        // because monitors are re-entrant.
        synchronized (mWatchFaces) {
            if (mWatchFaces.contains(watchFace)) {
                mWatchFaces.remove(watchFace);
                commit();
            }
        }
    }

    /**
     * Marks each user face for deletion without removing it from the list. Any selected face among
     * them is deselected, and the shared count drops for each. Natives in the list are ignored.
     * Returns true whenever the list is non-empty, even if every entry was native.
     */
    public boolean markWatchFacesForDeletion(ArrayList<WatchFace> watchfacesToDelete) {
        boolean changed = false;
        if (watchfacesToDelete != null && watchfacesToDelete.size() > 0) {
            boolean isSelectionChanged = false;
            // Locks the caller's list, not mWatchFaces, so the stored faces' flags change outside
            // the storage lock.
            synchronized (watchfacesToDelete) {
                for (WatchFace wf : watchfacesToDelete) {
                    // Native watch faces are never marked for deletion
                    if (!wf.isNative()) {
                        wf.markForDeletion();
                        if (wf.isSelected()) {
                            isSelectionChanged = true;
                            wf.setSelected(false);
                            WatchFaceListActivity.mSelectedCount--;
                        }
                    }
                }
            }
            if(isSelectionChanged) {
                // With no selection left, the first live face in sort order is selected, which is
                // the newest user face or else the first native face. That path stamps the
                // timestamp and commits, so no separate commit is needed.
                if(getSelectedWatchFaces().length == 0){
                    /*
                     * We removed all selected watch faces, set watch face to first
                     * unselected watchface in order.
                     */
                    setWatchFaceSelectionFromHostAppUi(getWatchFaces().get(0));
                } else {
                    // Some faces are still selected, so only the timestamp and a commit are
                    // needed.
                    setHostAppSelectionTimestamp();
                    commit();
                }
            } else {
                // No selection changed, so the timestamp is left alone and only the deletion marks
                // are persisted.
                commit();
            }
            changed = true;
        }

        return changed;
    }

    /**
     * Add a temporary watch face to storage
     * 
     * @param watchFace
     */
    public void addTempWatchFace(WatchFace watchFace) {
        // The temporary face is kept only in memory and is never added to mWatchFaces.
        mTempWatchFace = watchFace;
        temporaryCommit();
    }

    /**
     * Update a temporary watch face to storage
     * 
     * @param watchFace
     */
    public void updateTempWatchFace(WatchFace watchFace ) {
        addTempWatchFace(watchFace);
    }

    public void markTempWatchFaceForUninstall() {
        // Expects addTempWatchFace to have set a face first; a repeat call finds the face already
        // marked and fires no notification.
        if (!mTempWatchFace.isMarkedForDeletion()) {
            mTempWatchFace.markForDeletion();
            temporaryCommit();
        }
    }

    /**
     * Set the watch face selection and update timestamp.
     * 
     * @param watchFace
     */
    public void setWatchFaceSelectionFromHostAppUi(WatchFace watchFace) {
        Dbg.d("Selected watchface, 0x%08x.",
                watchFace.getCid());
        // The timestamp is written before the toggle; when the toggle is refused because three
        // faces are already selected, the timestamp still changes.
        setHostAppSelectionTimestamp();
        setSelectedWatchFaceInternal(watchFace);
    }

    public void setTempWatchFaceFromHostAppUi(WatchFace watchFace) {
        Dbg.d("Selected temporary Watch face");
        // Updates the timestamp and fires onTemporaryCommit; neither the argument nor the list is
        // stored.
        setHostAppSelectionTimestamp();
        temporaryCommit();
    }

    /**
     * Set edited watchface and update timestamp.
     * 
     * @param watchFace
     */
    public void editWatchFaceSelectionFromHostAppUi(WatchFace watchFace) {
        Dbg.d("Editing watchface, 0x%08x.",
                watchFace.getCid());
        setHostAppSelectionTimestamp();
        // The edits are expected to be already applied to the WatchFace object; this only persists
        // the list and notifies observers.
        editSelectedWatchFaceInternal(watchFace);
    }

    /**
     * Resets every flag, including those on faces marked for deletion, and sets the shared count
     * to 0 so later selections start from an empty total.
     */
    public void clearSelectedWatchFaces() {
        synchronized (mWatchFaces) {
            for (WatchFace watchFace : mWatchFaces) {
                watchFace.setSelected(false);
            }
        }
        WatchFaceListActivity.mSelectedCount = 0;
    }

    /**
     * Toggles the face's selection. Deselecting is always allowed, and selecting is allowed only
     * while fewer than three are counted. Example: with the count at 3, an unselected face is left
     * alone and nothing is committed; a selected face is turned off and the count becomes 2.
     * commit runs after the lock is released.
     */
    private void setSelectedWatchFaceInternal(WatchFace watchFace) {
        synchronized (mWatchFaces) {
            if(watchFace.isSelected() || WatchFaceListActivity.mSelectedCount < MAX_SELECTED_WATCHFACES) {
                watchFace.setSelected(!watchFace.isSelected());
                if (watchFace.isSelected()) {
                    WatchFaceListActivity.mSelectedCount++;
                } else {
                    WatchFaceListActivity.mSelectedCount--;
                }
            } else {
                return; 
            }
        }
        commit();
    }

    public  void editSelectedWatchFaceInternal(WatchFace watchFace) {
        synchronized (mWatchFaces) {
            commit();
        }
    }

    /**
     * Mark a specific watchface as installed.
     *
     * @param cid the CID of the watchface to mark
     * @param isInstalled whether the watchface is installed; if not, it is removed
     */
    public void setInstalled(int cid, boolean isInstalled) {
        // For false, the face is removed, which already commits; the persist that follows writes
        // the list again without notifying observers.
        WatchFace watchFace = getWatchFace(cid);
        if (watchFace != null) {
            if (isInstalled) {
                watchFace.setInstalled(isInstalled);
            } else {
                removeWatchFace(watchFace);
            }
            synchronized (mWatchFaces) {
                persist(mWatchFaces);
            }
        } else {
            Dbg.d("Failed to set non-existing watch face as installed, 0x%08x.",
                    cid);
        }
    }

    /**
     * Set selected watchfaces. This is to show that they are selected. If the CIDs do not exist they
     * will be skipped.
     * 
     * @param watchFaceCids CIDs of the watchfaces that should be marked as selected.
     */
    public void setWatchFaceSelectionCidsFromAccessory(int[] watchFaceCids) {
        // Clearing first means each toggle below selects rather than deselects, unless a CID
        // repeats, which toggles that face back off.
        clearSelectedWatchFaces();
        // The last value in the array is skipped
        for (int i = 0; i < watchFaceCids.length - 1; i++) {
            setWatchFaceSelectionFromAccessory(watchFaceCids[i]);
        }
    }

    public void setWatchFaceSelectionFromAccessory(int watchFaceCid) {
        WatchFace wf = getWatchFace(watchFaceCid);
        if (wf != null) {
            setSelectedWatchFaceInternal(wf);
            if (Dbg.d()) {
                Dbg.d("Changed watchface selection from accessory.");
            }
        } else if (watchFaceCid >= CidProvider.CID_START_VALUE) {
            if (Dbg.d()) {
                Dbg.d("Failed setting the watch face, 0x%08x.", watchFaceCid);
            }

            // Fall back to the Hero watch face
            setWatchFaceSelectionFromAccessory(NativeCids.get(NativeCids.CidKey.STANDBY_APP_HERO));
        } else if (Dbg.d()) {
            Dbg.d("Failed finding native watch face, 0x%08x. Skipped setting it.",
                    watchFaceCid);
        }
    }

    /**
     * Set installed marks on watchfaces installed on accessory
     * 
     * @param values Cids of watchfaces installed on accessory
     */
    public void setInstalled(int[] values) {
        // FIRST CLEAR CURRENT INSTALLED BOOLEANS
        synchronized (mWatchFaces) {
            // Every face, native ones too, is cleared before the accessory's list is applied, so a
            // null or short list leaves all of them not installed.
            for (WatchFace watchFace : mWatchFaces) {
                watchFace.setInstalled(false);
            }
        }

        if (values == null) {
            return;
        }
        // The last value in the array is skipped
        for (int i = 0; i < values.length - 1; i++) {
            WatchFace watchFace = getWatchFace(values[i]);
            if (watchFace != null) {
                watchFace.setInstalled(true);
            } else {
                if (Dbg.d()) {
                    Dbg.d("Failed to set non-existing watchface as installed, 0x%08x.",
                            values[i]);
                }
            }
        }
    }

    public boolean isWatchFaceSelected(int cid) {
        synchronized (mWatchFaces) {
            for (WatchFace wf : mWatchFaces) {
                // Faces marked for deletion never count as selected, even if their flag is still
                // set.
                if (wf.getCid() == cid && !wf.isMarkedForDeletion() && wf.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int[] getSelectedWatchFacesCid() {
        // Always three entries, padded with -1; example: one selected face with CID c gives {c,
        // -1, -1}. Selections past three are not reported.
        int[] value = { -1, -1, -1 };
        WatchFace[] selectedWatchFaces = getSelectedWatchFaces();
        for (int i = 0; i < selectedWatchFaces.length && i < MAX_SELECTED_WATCHFACES; i++) {
            value[i] = selectedWatchFaces[i].getCid();
        }
        return value;
    }

    /**
     * Returns the live, selected faces in list order, so native faces come before user faces here;
     * an empty array means none.
     */
    public WatchFace[] getSelectedWatchFaces() {
        ArrayList<WatchFace> selectedWatchfaces = new ArrayList<WatchFace>();
        synchronized (mWatchFaces) {
            for (WatchFace wf : mWatchFaces) {
                if (!wf.isMarkedForDeletion() && wf.isSelected()) {
                    selectedWatchfaces.add(wf);
                }
            }
        }
        WatchFace result[] = new WatchFace[selectedWatchfaces.size()];
        return selectedWatchfaces.toArray(result);
    }

    /**
     * Checks that all the given watch faces are selected.
     */
    public boolean areWatchFacesSelected(int[] watchFaceCids) {
        // Check selection state
        synchronized (mWatchFaces) {
            // Each CID needs its own selected, live match. An empty array returns true, and
            // repeated CIDs are checked each time.
            for (int wfCid : watchFaceCids) {
                boolean selected = false;
                for (WatchFace wf : mWatchFaces) {
                    if (wf.isMarkedForDeletion() || !wf.isSelected()) {
                        continue;
                    }
                    if (wf.getCid() != wfCid) {
                        continue;
                    }
                    selected = true;
                }
                if (!selected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * apply writes to disk in the background, but the new value is visible at once to
     * getPersistedInt on the same preferences.
     */
    private void persistInt(String key, int value) {
        if (Dbg.v()) {
            Dbg.v("Persisting int: %s=%d.", key, value);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public int getPersistedInt(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key reads as 0, the same value persist writes to clear a selection slot.
        return prefs.getInt(key, 0);
    }

    public void setHostAppSelectionTimestamp(int timestamp) {
        persistInt(HOSTAPP_SELECTION_TIMESTAMP_KEY, timestamp);
    }

    public void setHostAppSelectionTimestamp() {
        // Seconds since the epoch, cast to int to fit the preference value.
        setHostAppSelectionTimestamp((int) (System.currentTimeMillis() / 1000));
    }

    public void setAccessorySelectionTimestamp(int timestamp) {
        persistInt(ACCESSSORY_SELECTION_TIMESTAMP_KEY, timestamp);
    }

    public void setCurrentSelectedWatchFace(int cid) {
        persistInt(HOSTAPP_SET_CURRENT_SELECTED, cid);
    }

    public int getHostAppSelectionTimestamp() {
        return getPersistedInt(HOSTAPP_SELECTION_TIMESTAMP_KEY);
    }

    public int getAccessorySelectionTimestamp() {
        return getPersistedInt(ACCESSSORY_SELECTION_TIMESTAMP_KEY);
    }

    public int getCurrentSelectedWatchFace() {
        return getPersistedInt(HOSTAPP_SET_CURRENT_SELECTED);
    }

    public void markNonNativeWatchFacesAsNotInstalled() {
        // The sorted copy still holds the stored WatchFace objects, so the flags change in place;
        // the list is then persisted without notifying observers.
        for (WatchFace wf : getAllWatchFaces()) {
            if (!wf.isNative()) {
                wf.setInstalled(false);
            }
        }
        synchronized (mWatchFaces) {
            persist(mWatchFaces);
        }
    }

    public boolean isHostAppSelectionSynced() {
        // When neither timestamp has been written, both read as 0 and the selection counts as
        // synced.
        return getAccessorySelectionTimestamp() == getHostAppSelectionTimestamp();
    }

    public String getHostAppSelectedWatchFaceKey(int val) {
        String key;
        // Only 0 to 2 have their own keys; any other value, negative or 3 and up, falls back to
        // slot 0's key.
        switch (val) {
            case 1:
                key = HOSTAPP_SELECTED_WF_KEY1;
                break;
            case 2:
                key = HOSTAPP_SELECTED_WF_KEY2;
                break;
            case 0:
            default:
                key = HOSTAPP_SELECTED_WF_KEY0;
                break;
        }
        return key;
    }

}
