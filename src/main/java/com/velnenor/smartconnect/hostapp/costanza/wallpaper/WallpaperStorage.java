package com.velnenor.smartconnect.hostapp.costanza.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.FileStorage;
import com.velnenor.smartconnect.hostapp.costanza.db.Persistable;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider;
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

/**
 * Keeps the native wallpapers plus added ones in one list. Only added wallpapers are written to
 * file; natives are rebuilt from NativeWallpaperConfig on every load.
 */
public class WallpaperStorage extends FileStorage {

    private static final int STORAGE_VERSION = 1;

    private static final String STORAGE_FOLDER = "wallpapers";

    public static final int MAX_WALLPAPER_NUMBER = 20;

    /**
     * Matches the number of NativeWallpaperConfig entries.
     */
    public static final int NATIVE_WALLPAPERS_COUNT = 7;

    /**
     * Static, so one provider is shared by every WallpaperStorage instance.
     */
    private static ImageResourceProvider mImageResourceProvider;

    //region Timestamps for Synchronization

    /**
     * These keys are used in the Android preference storage, see {@link #persistInt(String, int)}
     */
    private static final String HOSTAPP_SELECTION_TIMESTAMP_KEY = "wallpaper_hostapp_selection_timestamp";

    private static final String ACCESSSORY_SELECTION_TIMESTAMP_KEY = "wallpaper_accessory_selection_timestamp";

    //endregion

    public enum NativeWallpaperConfig {

        /**
         * Declaration order sets the order of getNativeWallpapers and of natives within
         * getAllWallpapers, so WALLPAPER_00 comes last.
         */
        WALLPAPER_01(NativeCids.CidKey.WALLPAPER_01, R.drawable.homescreen_wallpaper_01,
                R.string.wallpaper_01),
        WALLPAPER_02(NativeCids.CidKey.WALLPAPER_02, R.drawable.homescreen_wallpaper_02,
                R.string.wallpaper_02),
        WALLPAPER_03(NativeCids.CidKey.WALLPAPER_03, R.drawable.homescreen_wallpaper_03,
                R.string.wallpaper_03),
        WALLPAPER_04(NativeCids.CidKey.WALLPAPER_04, R.drawable.homescreen_wallpaper_04,
                R.string.wallpaper_04),
        WALLPAPER_05(NativeCids.CidKey.WALLPAPER_05, R.drawable.homescreen_wallpaper_05,
                R.string.wallpaper_05),
        WALLPAPER_06(NativeCids.CidKey.WALLPAPER_06, R.drawable.homescreen_wallpaper_06,
                R.string.wallpaper_06),
        WALLPAPER_00(NativeCids.CidKey.WALLPAPER_00, R.drawable.homescreen_wallpaper_00,
                R.string.wallpaper_00);

        private final int mStandbyDefinitionCid;

        private final int mPreviewResId;

        private final int mNameResId;

        NativeWallpaperConfig(NativeCids.CidKey defCidKey) {
            this(defCidKey, -1);
        }

        NativeWallpaperConfig(NativeCids.CidKey defCidKey, int previewResId) {
            this(defCidKey, previewResId, -1);
        }

        /**
         * A nameResId of -1 means no string resource, and getNativeWallpapers then falls back to
         * the enum name.
         */
        NativeWallpaperConfig(NativeCids.CidKey cidKey, int previewResid, int nameResId) {
            mPreviewResId = previewResid;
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

    private final Context mContext;

    /**
     * File layout is an int count followed by that many serialized Wallpaper objects. persist and
     * loadPersistedState must keep this order.
     */
    private class PersistableWallpaperList extends ArrayList<Wallpaper> implements Persistable {

        private static final long serialVersionUID = -2531832984120822770L;

        @Override
        public String persistableName() {
            return getClass().getName();
        }

        @Override
        public void persist(DataOutputStream outStream) throws IOException {

            // Only persist Wallpapers that are not Native Wallpapers
            ArrayList<Wallpaper> persistableWallpapers = new ArrayList<Wallpaper>();
            for (Iterator<Wallpaper> iterator = iterator(); iterator.hasNext();) {
                Wallpaper wallpaper = iterator.next();
                if (!wallpaper.isNative()) {
                    persistableWallpapers.add(wallpaper);
                }
            }

            // Closing the object stream also closes outStream.
            ObjectOutputStream objectOutStream = new ObjectOutputStream(
                    outStream);
            objectOutStream.writeInt(persistableWallpapers.size());
            for (Iterator<Wallpaper> iterator = persistableWallpapers
                    .iterator(); iterator.hasNext();) {

                Wallpaper wallpaper = iterator.next();
                objectOutStream.writeObject(wallpaper);
            }

            objectOutStream.close();
        }

        @Override
        public void loadPersistedState(DataInputStream inStream)
                throws IOException {

            // Initialize list with Native Wallpapers
            addAll(getNativeWallpapers(mContext));

            int savedWallpaperCount = 0;
            ObjectInputStream objectInStream = new ObjectInputStream(inStream);
            try {
                // A file too short to hold the count leaves the count at 0, so only natives are
                // loaded.
                savedWallpaperCount = objectInStream.readInt();
            } catch (EOFException e) {
                if (Dbg.d()) {
                    Dbg.e("Could not load Wallpaper file", e);
                }
            }
            try {
                for (int i = 0; i < savedWallpaperCount; i++) {
                    try {
                        // Entries read before a failing one are kept. Those after it are dropped
                        // and disappear from the file on the next persist.
                        add((Wallpaper) objectInStream.readObject());
                    } catch (ClassNotFoundException e) {
                        if (Dbg.d()) {
                            Dbg.e("Could not read Wallpaper from stream", e);
                        }
                        // Stop reading at the first unreadable entry
                        break;
                    }
                }
            } finally {
                objectInStream.close();
            }

            if (savedWallpaperCount <= 0) {
                Dbg.d("Wallpapers storage empty");
            }
            Dbg.d("LOADED STATE: " + size());
        }

    }

    PersistableWallpaperList mWallpapers = new PersistableWallpaperList();

    /**
     * Observer that is trigger on {@link WallpaperStorage#commit}
     */
    public interface CommitObserver {
        void onCommit();
    }

    private final CopyOnWriteArraySet<CommitObserver> mCommitObservers = new CopyOnWriteArraySet<CommitObserver>();

    public WallpaperStorage(Context context) {
        super(context);
        mContext = context;
        loadWallpapers();
    }

    /**
     * If loading left the list empty, an empty file is written and read back. The second load then
     * fills in the natives, giving at least NATIVE_WALLPAPERS_COUNT entries.
     */
    private void loadWallpapers() {
        loadPersistedState(mWallpapers);

        // Persist a fresh initialized list
        if (mWallpapers.isEmpty()) {
            persist(mWallpapers);
            loadPersistedState(mWallpapers);
        }
    }

    @Override
    protected String getStorageFolder() {
        return STORAGE_FOLDER;
    }

    @Override
    protected int getStorageVersion() {
        return STORAGE_VERSION;
    }

    private void notifyCommitObservers() {
        // CopyOnWriteArraySet lets observers add or remove themselves during onCommit without
        // disturbing this loop.
        for (CommitObserver observer : mCommitObservers) {
            observer.onCommit();
        }
    }

    public void addCommitObserver(CommitObserver observer) {
        mCommitObservers.add(observer);
    }

    public void removeCommitObserver(CommitObserver observer) {
        mCommitObservers.remove(observer);
    }

    /**
     * Add Wallpaper to the storage, avoid adding already existing
     *
     * @param wallpaper the wallpaper to store
     */
    public synchronized void addWallpaper(Wallpaper wallpaper) {
        // Duplicates are judged by Wallpaper.equals, so a second wallpaper with an existing cid is
        // ignored.
        synchronized (mWallpapers) {
            if (!mWallpapers.contains(wallpaper)) {
                mWallpapers.add(wallpaper);
            } else {
                if (Dbg.d()) {
                    Dbg.d("Wallpaper not added, already exists");
                }
            }
        }
    }

    /**
     * Removes the given Wallpaper if it exists.
     *
     * @param wallpaper the wallpaper to remove
     */
    private synchronized void removeWallpaper(Wallpaper wallpaper) {
        synchronized (mWallpapers) {
            if (mWallpapers.contains(wallpaper)) {
                mWallpapers.remove(wallpaper);
            }
        }
    }

    /**
     * Removes the Wallpapers which are marked for deletion.
     */
    public void removeMarkedWallpaper() {
        List<Wallpaper> wallpapersReturnList = getAllWallpapers();
        Iterator<Wallpaper> itr = wallpapersReturnList.iterator();
        while (itr.hasNext()) {
            if (itr.next().isMarkedForDeletion()) {
                itr.remove();
            }
        }
    }

    /**
     * Marks the Wallpapers for deletion.
     *
     * @param wallpapersToDelete List of Wallpapers to delete
     * @return true if the wallpaper(s) was(were) marked for deletion
     */
    public boolean markWallpapersForDeletion(ArrayList<Wallpaper> wallpapersToDelete) {
        // Returns false only for a null or empty list. A list holding only natives still returns
        // true and commits.
        boolean result = false;
        if (wallpapersToDelete != null && wallpapersToDelete.size() > 0) {
            boolean isSelectionChanged = false;
            for (Wallpaper wp : wallpapersToDelete) {
                // Mark the wallpaper for deletion if not a native wallpaper.
                // Store changes after all selection state changes are handled.
                if (!wp.isNative()) {
                    wp.markForDeletion();
                    // Unselect the selected wallpaper if it is getting deleted
                    if (wp.isSelected()) {
                        isSelectionChanged = true;
                        wp.setSelected(false);
                    }
                }
            }

            // Reset the wallpaper selection
            if (isSelectionChanged) {
                // getWallpapers skips marked entries and never marks natives, so index 0 exists.
                // It is the most recently edited remaining added wallpaper, or else the first
                // native. This path commits as part of the selection.
                setWallpaperSelectionFromHostAppUi(getWallpapers().get(0));
            } else {
                commit();
            }
            result = true;
        }

        return result;
    }

    /**
     * Commit the changes in the wallpaper manager
     */
    public synchronized void commit() {
        // Writes the whole list, then tells observers. Observers therefore see the persisted
        // state.
        Dbg.w("Commit called");
        persist(mWallpapers);
        notifyCommitObservers();
    }

    /**
     * @return the native wallpapers
     */
    public List<Wallpaper> getNativeWallpapers(Context context) {
        ArrayList<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
        for (NativeWallpaperConfig config : NativeWallpaperConfig.values()) {
            Wallpaper wallpaper;
            // Built fresh on each call, so edits to these objects are not reflected in the stored
            // list.
            wallpaper = new CostanzaWallpaper(config.getCid());
            if (config.getTextResId() != -1) {
                wallpaper.setName(context.getResources().getString(config.getTextResId()));
            } else {
                wallpaper.setName(config.name());
            }
            wallpaper.setThumbnailUriString(
                    UriUtil.resIdtoUriString(config.mPreviewResId, context));

            wallpapers.add(wallpaper);
        }

        return wallpapers;
    }

    /**
     * @return the non native wallpapers, i.e. the list of added wallpapers
     */
    public List<Wallpaper> getNonNativeWallpapers() {
        List<Wallpaper> wallpapers = getAllWallpapers();
        Iterator<Wallpaper> itr = wallpapers.iterator();
        while (itr.hasNext()) {
            if (itr.next().isNative()) {
                itr.remove();
            }
        }
        return wallpapers;
    }

    /**
     * Returns the list of wallpapers without the wallpapers marked for deletion.
     *
     * @return the list of wallpapers removed the wallpapers marked for deletion.
     */
    public List<Wallpaper> getWallpapers() {
        List<Wallpaper> wallpapersReturnList = getAllWallpapers();
        Iterator<Wallpaper> itr = wallpapersReturnList.iterator();
        while (itr.hasNext()) {
            if (itr.next().isMarkedForDeletion()) {
                itr.remove();
            }
        }
        return wallpapersReturnList;
    }

    /**
     * Returns a copy of all wallpapers, including those marked for deletion. Non native
     * wallpapers come first, most recently edited first, followed by the native wallpapers.
     *
     * @return the sorted list of all wallpapers.
     */
    public List<Wallpaper> getAllWallpapers() {
        // A copy: callers may reorder or remove entries without touching storage.
        ArrayList<Wallpaper> wallpapersReturnList = new ArrayList<Wallpaper>(mWallpapers);

        // Collections.sort is stable, so natives keep their configuration order. Example: added
        // wallpapers edited at 100 and 300 sort as 300, 100, then the natives.
        Collections.sort(wallpapersReturnList, new Comparator<Wallpaper>() {
            @Override
            public int compare(Wallpaper lhs, Wallpaper rhs) {
                if (lhs.isNative() && !rhs.isNative()) {
                    return 1;
                } else if (!lhs.isNative() && rhs.isNative()) {
                    return -1;
                } else if (!lhs.isNative() && !rhs.isNative()) {
                    return Long.compare(rhs.getLastEditedTime(), lhs.getLastEditedTime());
                }

                return 0;
            }
        });

        return wallpapersReturnList;
    }

    /**
     * Get wallpaper of certain command id
     *
     * @param cid the cid of the wallpaper
     * @return the Wallpaper with this cid or null if not available
     */
    public Wallpaper getWallpaper(int cid) {
        Wallpaper wallpaper;
        for (Iterator<Wallpaper> iterator = mWallpapers.iterator(); iterator.hasNext();) {
            wallpaper = iterator.next();
            if (wallpaper.getCid() == cid) {
                return wallpaper;
            }
        }

        return null;
    }

    /**
     * Get the selected wallpaper id
     *
     * @return the currently selected wallpaper id
     */
    public int getSelectedWallpaperCid() {
        Wallpaper wp = getSelectedWallpaper();
        // -1 when no unmarked wallpaper is selected.
        return wp != null ? wp.getCid() : -1;
    }

    /**
     * Get the selected wallpaper or null if they are all unselected.
     *
     * @return the currently selected wallpaper
     */
    public Wallpaper getSelectedWallpaper() {
        Wallpaper wallpaper;
        for (Iterator<Wallpaper> iterator = mWallpapers.iterator(); iterator.hasNext();) {
            wallpaper = iterator.next();
            // A wallpaper marked for deletion counts as unselected even if its flag is still set.
            if (!wallpaper.isMarkedForDeletion() && wallpaper.isSelected()) {
                return wallpaper;
            }
        }

        return null;
    }

    /**
     * Get the image resource provider
     *
     * @return the image resource provider
     */
    public ImageResourceProvider getImageResourceProvider() {
        return mImageResourceProvider;
    }

    /**
     * Set wallpaper selection on behalf of host app UI and timestamp
     */
    public void setWallpaperSelectionFromHostAppUi(Wallpaper wallpaper) {
        Dbg.d("Selected wallpaper, 0x%08x, %d.", wallpaper.getCid(), wallpaper.getCid());
        setHostAppSelectionTimestamp();
        setSelectedWallpaperInternal(wallpaper);
    }

    /**
     * Set the specified Wallpaper as selected and all other as unselected, then commit the changes
     *
     * @param wallpaper new selected wallpaper
     */
    private void setSelectedWallpaperInternal(Wallpaper wallpaper) {
        for (Wallpaper wallpaperEntry : mWallpapers) {
            // Exactly the entries equal by cid end up selected. If the argument is not stored, all
            // become unselected.
            wallpaperEntry.setSelected(wallpaper.equals(wallpaperEntry));
        }
        commit();
    }

    /**
     * Set wallpaper selection on behalf of accessory
     *
     * @param wallpaperCid the wallpaper command id
     */
    public void setWallpaperSelectionFromAccessory(int wallpaperCid) {
        Wallpaper wp = getWallpaper(wallpaperCid);
        if (wp != null) {
            if (!wp.isSelected()) {
                setSelectedWallpaperInternal(wp);
                if (Dbg.d()) {
                    Dbg.d("Changed wallpaper selection from accessory");
                }
            }
        } else {
            // An unknown added cid falls back to the WALLPAPER_01 native. An unknown native cid is
            // left alone, so selection does not change.
            if (wallpaperCid >= CidProvider.CID_START_VALUE) {
                if (Dbg.d()) {
                    Dbg.d("Failed setting the wallpaper, 0x%08x.", wallpaperCid);
                }
                setWallpaperSelectionFromAccessory(NativeCids.get(NativeCids.CidKey.WALLPAPER_01));
            } else {
                if (Dbg.d()) {
                    Dbg.d("Failed finding native wallpaper, 0x%08x. Skipped setting it.",
                            wallpaperCid);
                }
            }
        }
    }

    /**
     * Set the wallpaper as installed on accessory or not if removed
     *
     * @param cid Command id to wallpaper
     * @param isInstalled If the wallpaper has been installed on accessory or not
     */
    public void setInstalled(int cid, boolean isInstalled) {
        Wallpaper wallpaper = getWallpaper(cid);
        if (wallpaper != null) {
            // Reporting a wallpaper as not installed removes it from storage, not just its flag.
            if (isInstalled) {
                wallpaper.setInstalled(isInstalled);
            } else {
                removeWallpaper(wallpaper);
            }
            synchronized (mWallpapers) {
                persist(mWallpapers);
            }
        } else {
            Dbg.d("Failed to set non-existing wallpaper installed, 0x%08x.", cid);
        }
    }

    /**
     * Set all existing wallpapers as uninstalled and update the given
     * command id(s) to installed.
     *
     * @param values Command id values to set them as installed and rest as uninstalled
     */
    public void setInstalled(int[] values) {
        synchronized (mWallpapers) {
            // A null array leaves every wallpaper uninstalled. Nothing is persisted here; the
            // flags reach the file on a later persist or commit.
            for (Wallpaper wallpaper : mWallpapers) {
                wallpaper.setInstalled(false);
            }
        }

        if (values != null) {
            for (int value : values) {
                Wallpaper wallpaper = getWallpaper(value);
                if (wallpaper != null) {
                    wallpaper.setInstalled(true);
                } else {
                    //The wallpaper did not exist.
                    if (Dbg.d()) {
                        Dbg.d("Failed to set non-existing wallpaper installed, 0x%08x.", value);
                    }
                }
            }
        }
    }

    /**
     * Set new ImageResourceProvider
     *
     * @param imageResourceProvider
     */
    public void setImageResourceProvider(ImageResourceProvider imageResourceProvider) {
        mImageResourceProvider = imageResourceProvider;
    }

    /**
     * Set all wallpapers as not installed on the connected accessory.
     * The native will not be affected.
     */
    public void markNonNativeWallpapersAsNotInstalled() {
        for (Wallpaper wp : getAllWallpapers()) {
            if (!wp.isNative()) {
                wp.setInstalled(false);
            }
            persist(mWallpapers);
        }
    }

    private void persistInt(String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply();
    }

    private int getPersistedInt(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 0 when the key was never written, so two unset timestamps compare as synced.
        return prefs.getInt(key, 0);
    }

    /**
     * Persist the timestamp of the latest wallpaper selection from the host app
     * @param wallpaperSelectionTime time of the last selection
     */
    public void setHostAppSelectionTimestamp(int wallpaperSelectionTime) {
        persistInt(HOSTAPP_SELECTION_TIMESTAMP_KEY, wallpaperSelectionTime);
    }

    /**
     * Set timestamp for wallpaper selection to now
     */
    public void setHostAppSelectionTimestamp() {
        // Seconds since epoch, which fits an int up to 2,147,483,647. For example,
        // 1,700,000,000,000 ms becomes 1,700,000,000.
        setHostAppSelectionTimestamp((int) (System.currentTimeMillis() / 1000L));
    }

    /**
     * Persist the timestamp of the latest wallpaper selection from the (connected) accessory
     * @param wallpaperSelectionTime time of the last selection
     */
    public void setAccessorySelectionTimestamp(int wallpaperSelectionTime) {
        persistInt(ACCESSSORY_SELECTION_TIMESTAMP_KEY, wallpaperSelectionTime);
    }

    /**
     * @return the the latest wallpaper selection timestamp from the-host app
     */
    public int getHostAppSelectionTimestamp() {
        return getPersistedInt(HOSTAPP_SELECTION_TIMESTAMP_KEY);
    }

    /**
     * @return the latest wallpaper selection timestamp from the (connected) accessory
     */
    public int getAccessorySelectionTimestamp() {
        return getPersistedInt(ACCESSSORY_SELECTION_TIMESTAMP_KEY);
    }


    /**
     * @return true if the last selections made in host app and accessory matches
     */
    public boolean isHostAppSelectionSynced() {
        // Only equality is checked, so neither side counts as newer.
        return getAccessorySelectionTimestamp() == getHostAppSelectionTimestamp();
    }

}
