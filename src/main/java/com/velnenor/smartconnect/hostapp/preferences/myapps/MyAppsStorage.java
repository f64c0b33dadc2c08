/*
 * Keeps the app lists behind the watch's app screen. These are the enabled apps in display order,
 * a saved copy of the custom order, the disabled apps, and extensions not shown on the home
 * screen. A combined list is rebuilt from the last three. Native apps are read from the
 * native_apps string-array resource, and extensions come from a live list exposed through
 * getExtensionsList. The sort mode, the saved order and the disabled package names are stored in
 * the default SharedPreferences as text joined by ";". State and sort changes arrive through
 * onAppStateChange and onAppSortChange. These move entries between lists, persist them, then call
 * commit so registered CommitObservers run, and tell the optional UiChangeListener to refresh.
 */
package com.velnenor.smartconnect.hostapp.preferences.myapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.FileStorage;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class is responsible for persisting the Extensions, their status and custom order data.
 */
public class MyAppsStorage extends FileStorage implements SmartWatchAppStateListener {

    /**
     * Read only by isFirstShow, which treats an absent value as true; nothing in this class writes
     * it.
     */
    private static final String FIRST_SHOW_PREFERENCE_KEY = "first_show_preference_key";

    /**
     * Holds a SortMode name; the constructor compares it case-insensitively with CUSTOM, so an
     * absent or other value means alphabetical.
     */
    private static final String SORT_MODE_PREFERENCE_KEY = "sort_mode_preference_key";

    /**
     * Holds package names joined by ";", written by both saveAppOrder overloads and split again by
     * readAppOrder.
     */
    private static final String SORT_ORDER_PREFERENCE_KEY = "sort_order_preference_key";

    /**
     * Holds the package names of mDisabledAppsList joined by ";", written by
     * saveDisabledAppsPackageNames and read by readDisabledAppsPackageNames.
     */
    private static final String DISABLED_APPS_PREFERENCE_KEY = "disabled_apps_preference_key";

    /**
     * Splits native app resource entries and joins the persisted package-name lists, so stored
     * names are expected not to contain ";".
     */
    private static final String CID_SEPARATOR = ";";

    private static final String TAG = MyAppsStorage.class.getSimpleName();

    /**
     * List that stores the enabled AppWrappers.
     */
    private ArrayList<AppWrapper> mEnabledAppsList;

    /**
     * Stored enabled apps list that allows moving between AZ/Custom sorted lists without loosing
     * the custom sorting.
     */
    private ArrayList<AppWrapper> mEnabledSavedAppsList;

    /**
     * List that stores the enabled/disabled/other AppWrappers.
     */
    private ArrayList<AppWrapper> mAppsList;

    /**
     * List that stores all Extensions.
     */
    private final ArrayList<Extension> mExtensions;

    /**
     * List that stores all Extensions installed with {@code mShowOnHomeScreen false}.
     */
    private final ArrayList<AppWrapper> mNoneHomeScreenExtensionsList;

    /**
     * List that stores all disabled AppWrappers.
     */
    private final ArrayList<AppWrapper> mDisabledAppsList;

    /**
     * Hashtable that stores native AppWrappers.
     */
    private final Hashtable<String, AppWrapper> mNativeAppMap;

    /**
     * Is CostumSort activated.
     */
    private boolean mCustomSort;

    /**
     * The context used for resources and preferences.
     */
    private final Context mContext;

    /**
     * A copy-on-write set lets an observer add or remove observers inside onCommit without
     * disturbing the loop in notifyCommitObservers, and registering the same observer twice keeps
     * one entry.
     */
    private final CopyOnWriteArraySet<CommitObserver> mCommitObservers =
            new CopyOnWriteArraySet<CommitObserver>();

    /**
     * Optional: every use checks for null, so without a listener the lists still change but no UI
     * callback runs.
     */
    private UiChangeListener mUiChangeListener;

    /**
     * Persistence here goes through SharedPreferences, so no folder is given to FileStorage and
     * the version is zero.
     */
    @Override
    protected String getStorageFolder() {
        return null;
    }

    @Override
    protected int getStorageVersion() {
        return 0;
    }

    /**
     * The iterator works on a snapshot of the set, so each observer registered when the loop
     * starts gets exactly one onCommit, on the calling thread.
     */
    private void notifyCommitObservers() {
        for (CommitObserver observer : mCommitObservers) {
            observer.onCommit();
        }
    }

    /**
     * Registers the given observer to this <code>MyApps</code>.
     */
    public void addCommitObserver(CommitObserver observer) {
        mCommitObservers.add(observer);
    }

    /**
     * Unregisters the given observer from this <code>MyApps</code>.
     */
    public void removeCommitObserver(CommitObserver observer) {
        mCommitObservers.remove(observer);
    }

    /**
     * Commits all changes made to this <code>MyApps</code> by notifying the registered observers.
     */
    public synchronized void commit() {
        // Locking on this object only serialises commits; the list methods lock the individual
        // list objects instead.
        Dbg.w("Commit called");
        notifyCommitObservers();
    }

    /**
     * Interface for observing the <code>MyApps</code> and get notified when changes has been
     * commited to it.
     */
    public interface CommitObserver {

        /**
         * Invoked when <code>MyApps.commit()</code> has been called.
         */
        void onCommit();
    }


    /**
     * Constructor of MyAppStorage class.
     * @param context
     */
    public MyAppsStorage(final Context context) {
        super(context);
        mContext = context;
        mNativeAppMap = new Hashtable<String, AppWrapper>();

        if (mEnabledAppsList == null) {
            mEnabledAppsList = new ArrayList<AppWrapper>();
        }

        if (mEnabledSavedAppsList == null) {
            mEnabledSavedAppsList = new ArrayList<AppWrapper>();
        }

        if (mAppsList == null) {
            mAppsList = new ArrayList<AppWrapper>();
        }

        mExtensions = new ArrayList<Extension>();

        mNoneHomeScreenExtensionsList = new ArrayList<AppWrapper>();

        mDisabledAppsList = new ArrayList<AppWrapper>();

        // Only the sort mode is restored at construction; the stored order and the disabled apps
        // are loaded only when readAppOrder or readDisabledApps is called.
        String sortMode = getPersistedString(SORT_MODE_PREFERENCE_KEY);
        if (SortMode.CUSTOM.name().equalsIgnoreCase(sortMode)) {
            setCustomSort(true);
        }

        // Filled last so that the native map is ready before any enable or disable call looks up
        // native apps in it.
        readNativeApps();
    }

    /**
     * Collects native Apps from the native_apps string array resource.
     */
    private void readNativeApps() {
        Resources res = mContext.getResources();
        // Each entry is split on ";": field 0 is the map key, field 1 goes to AppWrapper as given,
        // and field 2 names a string resource for the display name. For example, "pkg;x;label"
        // gives key "pkg" and the text of R.string "label".
        String[] nativeApps = res.getStringArray(R.array.native_apps);
        for (String app : nativeApps) {
            String[] nativeApp = app.split(CID_SEPARATOR);
            // The entry with this key is left out here; addSnakeNativeApp and removeSnakeNativeApp
            // add and remove it on their own.
            if (nativeApp[0].equals("com.native.watchworm.app")) continue; // skip the snake app
            // Any exception, such as a missing field or an unknown resource name, is logged and
            // only that entry is skipped. For an unknown name, getIdentifier returns 0 and
            // getString then throws.
            try {
                if (nativeApp == null || nativeApp.length < 2) {
                    throw new IllegalStateException("Bad format of app " + app);
                }
                String key = nativeApp[0];
                int resourceId = res.getIdentifier(nativeApp[2], "string",
                        mContext.getPackageName());
                String nativeAppName = res.getString(resourceId);

                AppWrapper nativeAppItem = new AppWrapper(
                        nativeApp[0], nativeApp[1], nativeAppName, true);
                // put replaces any earlier wrapper under the same key, so reading again yields new
                // wrapper objects rather than updating the old ones.
                this.mNativeAppMap.put(key, nativeAppItem);
            } catch (Exception e) {
                Dbg.e("Cannot parse native app cid: " + nativeApp[0]);
            }
        }
    }

    /**
     * Method that re-reads the native apps and replaces the native entries in the enabled apps list.
     */
    public void refreshNativeApps() {

        // Because readNativeApps builds new wrappers, the native entries in the enabled list are
        // swapped for the new objects. Only mEnabledAppsList is rebuilt here; the saved and
        // combined lists keep the old wrappers.
        readNativeApps();
        //create a temporary list and fill it with the apps from the enabled apps list.
        ArrayList<AppWrapper> temporaryEnabledAppList = new ArrayList<AppWrapper>(mEnabledAppsList);

        // set replaces an element without changing the list's size, so iterating the same copy is
        // not disturbed. A true enabled flag on the old wrapper is copied onto its replacement.
        for (AppWrapper wrapper : temporaryEnabledAppList) {
            // is native app
            if (wrapper.getType() == AppWrapper.AppType.NATIVE) {
                // check if enabled or disabled
                int indexOfItem = temporaryEnabledAppList.indexOf(wrapper);
                AppWrapper nativeApp = mNativeAppMap.get(wrapper.getPackageName());
                temporaryEnabledAppList.set(indexOfItem, nativeApp);
                if (wrapper.getIsEnabled()) {
                    temporaryEnabledAppList.get(indexOfItem).setIsEnabled(true);
                }
            }
        }
        //clear the enabled apps list and add all the new values from the temporary list.
        mEnabledAppsList.clear();
        mEnabledAppsList.addAll(temporaryEnabledAppList);
    }


    /**
     * Method that sorts alphabetically in ascending order the enabled Apps list.
     */
    public void sortAZ() {
        // The sort compares names ignoring case, and Collections.sort is stable, so "beta",
        // "Alpha", "alpha" becomes "Alpha", "alpha", "beta". Only the enabled list is sorted, so
        // the saved custom order survives.
        synchronized (mEnabledAppsList) {
            Collections.sort(mEnabledAppsList, new Comparator<AppWrapper>() {

                @Override
                public int compare(final AppWrapper lhs, final AppWrapper rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
        }
    }

    /**
     *  Alphabetical sort
     */
    public void doAlphabeticalSort() {
        // The flag is cleared before saveAppOrder, so that call skips copying the A–Z list into
        // the saved list and the persisted order stays the last custom one.
        persistString(SORT_MODE_PREFERENCE_KEY, SortMode.ALPHABETIC.name());
        setCustomSort(false);
        sortAZ();
        // Rebuilds the combined list from the freshly sorted enabled list before saving and
        // notifying.
        updateAppsLists();
        saveAppOrder();
        commit();

        if (mUiChangeListener != null) {
            mUiChangeListener.updateSpinner();
            mUiChangeListener.updateAdapter();
        }
    }

    /**
     * Custom sort
     */
    public void doCustomSort() {
        // The flag is set before saveAppOrder, so the list restored by switchToCustomSortMode is
        // copied into the saved list and persisted.
        persistString(SORT_MODE_PREFERENCE_KEY, SortMode.CUSTOM.name());
        setCustomSort(true);
        switchToCustomSortMode();
        saveAppOrder();
        commit();

        if (mUiChangeListener != null) {
            mUiChangeListener.updateSpinner();
            mUiChangeListener.updateAdapter();
        }
    }

    /**
     * Change from alphabetical sort to custom sort. If it's the first show the list will
     * be sorted in Alphabetical order.
     */
    private void switchToCustomSortMode() {

        // On first show, the A–Z order becomes the starting custom order and the listener is asked
        // to show its message. Otherwise the enabled list is restored from the saved custom order.
        if (isFirstShow()) {
            sortAZ();
            if (mUiChangeListener != null) {
                mUiChangeListener.showMessage();
            }
        } else {
            updateEnabledAppsList(true);
        }
        updateAppsLists();
    }

    /**
     * Returns true while the preference is absent.
     */
    boolean isFirstShow() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                FIRST_SHOW_PREFERENCE_KEY, true);
    }

    /**
     * Cids come from the saved order, not the enabled list as currently displayed. For example, a
     * saved list holding cids 3 and 9 gives {3, 9} even when alphabetical mode shows them the
     * other way round.
     */
    public int[] getSortedCids() {

        final int size = mEnabledSavedAppsList.size();
        final int[] cids = new int[size];

        synchronized (mEnabledSavedAppsList) {
            for (int i = 0; i < size; i++) {
                cids[i] = mEnabledSavedAppsList.get(i).getCid();
            }

            return cids;
        }
    }

    /**
     * Persists a string to shared preferences.
     *
     * @param key the db entry name.
     * @param value the value to serialize.
     */
    void persistString(final String key, final String value) {
        // apply writes to disk in the background, but getPersistedString sees the new value at
        // once.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Loads a string from shared preferences.
     *
     * @param key the db entry name.
     * @return string the deserialized value.
     */
    public String getPersistedString(final String key) {
        // Returns null when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, null);
    }

    /**
     * Method that removes the given apps from the disabled apps list and saves it.
     * @param PackageNamesToRemove package names of the apps to remove
     */
    public void updateDisabledAppsLists(final ArrayList<String> PackageNamesToRemove) {

        // Each name is removed first, and the disabled list is persisted once at the end.
        for (String packageName : PackageNamesToRemove) {
            removeDisabledApp(packageName);
        }
        saveDisabledAppsPackageNames();
    }

    /**
     * Saves the app order from the active apps list.
     */
    public void saveAppOrder() {
        // In custom mode the current enabled order is copied into the saved list first. In
        // alphabetical mode the saved list is persisted unchanged, so the stored order stays the
        // custom one.
        if (mCustomSort) {
            synchronized (mEnabledSavedAppsList) {
                mEnabledSavedAppsList.clear();
                mEnabledSavedAppsList.addAll(mEnabledAppsList);
            }
        }

        String[] packageNames = new String[mEnabledSavedAppsList.size()];
        for (int i = 0; i < packageNames.length; i++) {
            packageNames[i] = mEnabledSavedAppsList.get(i).getPackageName();
        }

        // For example, package names "a" and "b" are joined as "a;b". An empty list stores "",
        // which readAppOrder reads back as null.
        String appOrder = TextUtils.join(CID_SEPARATOR, packageNames);
        Dbg.d("--- save order, appOrder = " + appOrder);
        persistString(SORT_ORDER_PREFERENCE_KEY, appOrder);
    }

    public void saveAppOrder(final ArrayList<String> storedPackageNames) {
        // Persists the given names as they are, leaving the in-memory lists untouched.
        String appOrder = TextUtils.join(CID_SEPARATOR, storedPackageNames.toArray());
        Dbg.d("--- save order, appOrder = " + appOrder);
        persistString(SORT_ORDER_PREFERENCE_KEY, appOrder);
    }

    /**
     * Method that reads the stored app order from shared preferences.
     * @return the stored package names, or null if none are stored
     */
    public ArrayList<String> readAppOrder() {

        // read saved app order
        String appOrder = getPersistedString(SORT_ORDER_PREFERENCE_KEY);

        // Stays null rather than empty when nothing, or an empty string, is stored, so callers
        // must check for null.
        ArrayList<String> storedPackageNamesList = null;

        if (!TextUtils.isEmpty(appOrder)) {
            storedPackageNamesList = new ArrayList<String>();
            String[] storedPackageNames = TextUtils.split(appOrder, CID_SEPARATOR);
            for (String packageName : storedPackageNames) {
                storedPackageNamesList.add(packageName);
            }
        }

        return storedPackageNamesList;
    }

    /**
     * addDisabledApp only adds names found among the extensions or native apps, so names read
     * before mExtensions is filled are dropped.
     */
    public void readDisabledApps() {
        // read disabled apps

        ArrayList<String> disabledPackageNames = readDisabledAppsPackageNames();
        if (disabledPackageNames != null) {
            for (String packageName : disabledPackageNames) {
                addDisabledApp(packageName);
            }
        }
    }

    public void saveDisabledAppsPackageNames() {
        // Written in the order of mDisabledAppsList; an empty list stores "", which is read back
        // as null.
        String[] packageNames = new String[mDisabledAppsList.size()];
        for (int i = 0; i < packageNames.length; i++) {
            packageNames[i] = mDisabledAppsList.get(i).getPackageName();
        }

        String disabledApps = TextUtils.join(CID_SEPARATOR, packageNames);
        persistString(DISABLED_APPS_PREFERENCE_KEY, disabledApps);
    }

    public ArrayList<String> readDisabledAppsPackageNames() {

        // read disabled apps
        String disabledApps = getPersistedString(DISABLED_APPS_PREFERENCE_KEY);

        // Like readAppOrder, this returns null rather than an empty list when nothing is stored.
        ArrayList<String> disabledAppsPackageNamesList = null;

        if (!TextUtils.isEmpty(disabledApps)) {
            disabledAppsPackageNamesList = new ArrayList<String>();
            String[] disabledAppsPackageName = TextUtils.split(disabledApps, CID_SEPARATOR);
            for (String packageName : disabledAppsPackageName) {
                disabledAppsPackageNamesList.add(packageName);
            }
        }
        return disabledAppsPackageNamesList;
    }

    /**
     * Three passes, each under the list lock. The first returns if the name is already disabled.
     * An extension gets a new wrapper created as disabled. A native app's shared wrapper is itself
     * marked disabled, which also affects any list holding that object. An extension and a native
     * app with the same package name would both be added.
     */
    public void addDisabledApp(final String packageName) {
        /**check if app already in the list*/
        synchronized (mDisabledAppsList) {
            for (AppWrapper wrapper : mDisabledAppsList) {
                if (TextUtils.equals(wrapper.getPackageName(), packageName)) {
                    Dbg.d("App already in the mDisabledExtensionList");
                    return;
                }
            }
        }

        /** check in extensions */
        ArrayList<Extension> extensions = mExtensions;

        synchronized (mDisabledAppsList) {
            for (Extension e : extensions) {
                if (TextUtils.equals(e.getPackageName(), packageName)) {
                    mDisabledAppsList.add(new AppWrapper(e, false));
                    break;
                }
            }
        }

        /** check native list */
        synchronized (mDisabledAppsList) {
            for (AppWrapper a : mNativeAppMap.values()) {
                if (TextUtils.equals(a.getPackageName(), packageName)) {
                    a.setIsEnabled(false);
                    mDisabledAppsList.add(a);
                    break;
                }
            }
        }
    }

    /**
     * Matches the same way as the package-name variant, but by cid.
     */
    public void addDisabledApp(final long cid) {
        /**check if app already in the list*/
        synchronized (mDisabledAppsList) {
            for (AppWrapper wrapper : mDisabledAppsList) {
                if (wrapper.getCid() == cid) {
                    Dbg.d("App already in the mDisabledExtensionList");
                    return;
                }
            }
        }

        /** check in extensions */
        ArrayList<Extension> extensions = mExtensions;

        synchronized (mDisabledAppsList) {
            for (Extension e : extensions) {
                if (e.getCid() == cid) {
                    mDisabledAppsList.add(new AppWrapper(e, false));
                    break;
                }
            }
        }

        /** check native list */
        synchronized (mDisabledAppsList) {
            for (AppWrapper a : mNativeAppMap.values()) {
                if (a.getCid() == cid) {
                    a.setIsEnabled(false);
                    mDisabledAppsList.add(a);
                    break;
                }
            }
        }
    }

    /**
     * Removes only the first entry with this cid, breaking right after the removal so the for-each
     * loop does not continue over the changed list. An unknown cid changes nothing.
     */
    public void removeDisabledApp(final long cid) {

        synchronized (mDisabledAppsList) {
            for (AppWrapper app : mDisabledAppsList) {
                if (app.getCid() == cid) {
                    mDisabledAppsList.remove(app);
                    break;
                }
            }
        }
    }

    /**
     * Like the cid variant, but compares package names with equals.
     */
    public void removeDisabledApp(final String packageName) {

        synchronized (mDisabledAppsList) {
            for (AppWrapper app : mDisabledAppsList) {
                if (app.getPackageName().equals(packageName)) {
                    mDisabledAppsList.remove(app);
                    break;
                }
            }
        }
    }

    /**
     * Returns early if the cid is already enabled.
     */
    public void addToAppsList(final long cid) {

        /**check if app already in the list*/
        synchronized (mEnabledAppsList) {
            for (AppWrapper wrapper : mEnabledAppsList) {
                if (wrapper.getCid() == cid) {
                    Dbg.d("App already in the mAppsList");
                    return;
                }
            }
        }

        /** check in extensions */
        ArrayList<Extension> extensions = mExtensions;

        // An extension is added only when it is shown on the home screen, with a separate wrapper
        // for each list. Locks are always taken enabled-list first, then saved-list.
        synchronized (mEnabledAppsList) {
            synchronized (mEnabledSavedAppsList) {
                for (Extension e : extensions) {
                    if (e.getCid() == cid && e.getShowOnHomeScreen()) {
                        mEnabledAppsList.add(new AppWrapper(e, true));
                        mEnabledSavedAppsList.add(new AppWrapper(e, true));
                        break;
                    }
                }
            }
        }

        /**check native list */
        synchronized (mEnabledAppsList) {
            synchronized (mEnabledSavedAppsList) {
                // A native wrapper is shared by reference: the same object goes into both lists
                // and the map, and is marked enabled.
                for (AppWrapper a : mNativeAppMap.values()) {
                    if (a.getCid() == cid) {
                        a.setIsEnabled(true);
                        mEnabledAppsList.add(a);
                        mEnabledSavedAppsList.add(a);
                        break;
                    }
                }
            }
        }

        /** sort again */
        if (!mCustomSort) {
            sortAZ();
        }
    }

    public void removeFromAppsList(final long cid) {

        // Removes the first match from the enabled and saved lists; the disabled list is left to
        // the caller, as onAppStateChange does.
        synchronized (mEnabledAppsList) {
            for (AppWrapper a : mEnabledAppsList) {
                if (a.getCid() == cid) {
                    mEnabledAppsList.remove(a);
                    break;
                }
            }
        }

        synchronized (mEnabledSavedAppsList) {
            for (AppWrapper a : mEnabledSavedAppsList) {
                if (a.getCid() == cid) {
                    mEnabledSavedAppsList.remove(a);
                    break;
                }
            }
        }
    }

    public void updateAppsLists() {

        // The combined list is ordered enabled, then disabled, then non-home-screen entries, with
        // no duplicate filtering. This class never adds to mNoneHomeScreenExtensionsList; it is
        // exposed through getNoneHomeScreenExtensionsList.
        synchronized (mAppsList) {
            mAppsList.clear();
            mAppsList.addAll(mEnabledAppsList);
            if (!mDisabledAppsList.isEmpty())
                mAppsList.addAll(mDisabledAppsList);
            if (!mNoneHomeScreenExtensionsList.isEmpty())
                mAppsList.addAll(mNoneHomeScreenExtensionsList);
        }

        if (mUiChangeListener != null) {
            mUiChangeListener.updateAdapter();
        }
    }

    /**
     * Method that updates the enabled apps list after the sort settings were changed.
     * @param changedSortType
     */
    public void updateEnabledAppsList(final boolean changedSortType) {

        synchronized (mEnabledAppsList) {
            mEnabledAppsList.clear();
            // True restores the saved custom order. False keeps the enabled entries of the
            // combined list in their current order, dropping entries whose flag is false.
            if (changedSortType) {
                mEnabledAppsList.addAll(mEnabledSavedAppsList);
            } else {
                for (AppWrapper a : mAppsList) {
                    if (a.getIsEnabled()) {
                        mEnabledAppsList.add(a);
                    }
                }
            }
        }
    }

    public int getEnabledAppsListSize() {
        return mEnabledAppsList.size();
    }

    public int getDisabledAppsListSize() {
        return mDisabledAppsList.size();
    }

    public int getNoneHomeScreenExtensionsListSize() {
        return mNoneHomeScreenExtensionsList.size();
    }

    public boolean isCustomSort() {
        return mCustomSort;
    }

    public void setCustomSort(final boolean customSort) {
        this.mCustomSort = customSort;
    }

    /**
     * These getters return the live lists, not copies, so changes made through them alter this
     * storage. The class locks on the list objects themselves.
     */
    public ArrayList<AppWrapper> getAppsList() {
        return mAppsList;
    }

    public ArrayList<AppWrapper> getEnabledAppsList() {
        return mEnabledAppsList;
    }

    public ArrayList<AppWrapper> getEnabledSavedAppsList() {
        return mEnabledSavedAppsList;
    }

    public ArrayList<AppWrapper> getDisabledAppsList() {
        return mDisabledAppsList;
    }

    public Hashtable<String, AppWrapper> getNativeAppMap() {
        return mNativeAppMap;
    }

    public ArrayList<Extension> getExtensionsList() {
        return mExtensions;
    }

    public ArrayList<AppWrapper> getNoneHomeScreenExtensionsList() {
        return mNoneHomeScreenExtensionsList;
    }

    public void updateLists() {
        // Persists the order, then the disabled names, then rebuilds the combined list and
        // notifies the adapter; it does not call commit.
        saveAppOrder();
        saveDisabledAppsPackageNames();
        updateAppsLists();
    }

    public void updateExtensionsList(final ArrayList<Extension> extensions) {
        // Fills in the cid of each stored extension still at -1 from an entry in the given list
        // with the same package name; when several match, the last one wins. No extensions are
        // added or removed.
        for (Extension e : mExtensions) {
            if (e.getCid() == -1) {
                for (Extension listExtension : extensions) {
                    if (listExtension.getPackageName().equals(e.getPackageName())) {
                        e.setCid(listExtension.getCid());
                    }
                }
            }
        }
    }

    public void addSnakeNativeApp() {
        // Does nothing if the entry's key is already in the native map.
        synchronized (mNativeAppMap) {
            for (AppWrapper nativeApp : mNativeAppMap.values()) {
                if (nativeApp.getPackageName().equals("com.native.watchworm.app")) {
                    return;
                }
            }
        }

        Resources res = mContext.getResources();
        String[] nativeApps = res.getStringArray(R.array.native_apps);
        // Parses only the entry with this key, adds it to the map and appends it to the saved
        // list.
        synchronized (mEnabledSavedAppsList) {
            for (String app : nativeApps) {
                String[] nativeApp = app.split(";");
                if (!nativeApp[0].equals("com.native.watchworm.app")) continue;
                try {
                    if (nativeApp == null || nativeApp.length < 2) {
                        throw new IllegalStateException(
                                "Bad format of app " + app
                        );
                    }
                    String key = nativeApp[0];
                    int resourceId = res.getIdentifier(
                            nativeApp[2],
                            "string",
                            mContext.getPackageName()
                    );
                    String nativeAppName = res.getString(resourceId);

                    AppWrapper nativeAppItem = new AppWrapper(
                            nativeApp[0],
                            nativeApp[1],
                            nativeAppName,
                            true
                    );
                    mNativeAppMap.put(key, nativeAppItem);
                    mEnabledSavedAppsList.add(nativeAppItem);
                } catch (Exception e) {
                    Dbg.d("Cannot parse native app cid: " + nativeApp[0]);
                }
            }
        }

        synchronized (mEnabledAppsList) {
            // The enabled list is rebuilt from the saved list, so it takes the saved order, then
            // it is re-sorted in alphabetical mode and persisted.
            mEnabledAppsList.clear();
            mEnabledAppsList.addAll(mEnabledSavedAppsList);
        }

        if (!isCustomSort()) {
            sortAZ();
        }
        updateLists();
    }

    public void removeSnakeNativeApp() {
        // Removes the map entry by key, then the first saved-list entry with that package name. As
        // with adding, the enabled list is rebuilt from the saved list, re-sorted if alphabetical,
        // and persisted. The disabled list is not touched.
        synchronized (mNativeAppMap) {
            for (AppWrapper nativeApp : mNativeAppMap.values()) {
                if (nativeApp.getPackageName().equals("com.native.watchworm.app")) {
                    Dbg.e("Snake app already in the list");
                    mNativeAppMap.remove("com.native.watchworm.app");
                    break;
                }
            }
        }

        synchronized (mEnabledSavedAppsList) {
            for (AppWrapper app : mEnabledSavedAppsList) {
                if (app.getPackageName().equals("com.native.watchworm.app")) {
                    mEnabledSavedAppsList.remove(app);
                    Dbg.e("Snake removed from ");
                    break;
                }
            }
        }

        synchronized (mEnabledAppsList) {
            mEnabledAppsList.clear();
            mEnabledAppsList.addAll(mEnabledSavedAppsList);
        }

        if (!isCustomSort()) {
            sortAZ();
        }
        updateLists();
    }

    @Override
    public void onAppStateChange(final long cid, final boolean enabled) {
        Dbg.e("onAppStateChange, cid = " + cid + " enabled = " + enabled);

        // A cid of -1 is logged and ignored, with no list change or commit; updateExtensionsList
        // also treats -1 as an unset cid.
        if (cid == -1) Dbg.e("Wrong cid");
        else {
            // Disabling adds the app to the disabled list and removes it from both enabled lists;
            // enabling does the reverse. For example, disabling cid 5 moves it to
            // mDisabledAppsList, persists both lists, and notifies observers.
            if (enabled == false) {
                addDisabledApp(cid);
                removeFromAppsList(cid);
            } else {
                removeDisabledApp(cid);
                addToAppsList(cid);
            }
            updateLists();
            commit();
        }
    }


    @Override
    public void onAppSortChange(SortMode mode) {
        Dbg.e("onAppSortChange, mode = " + mode);

        // Acts only when the requested mode differs from the current flag, so repeating the same
        // mode does nothing.
        if (mode.equals(SortMode.CUSTOM)) {
            if (!isCustomSort()) {
                doCustomSort();
            }
        } else if (isCustomSort()) {
            doAlphabeticalSort();
        }
    }

    public void setListener(UiChangeListener uiChangeListener) {
        // Replaces any earlier listener; passing null turns the UI callbacks off.
        mUiChangeListener = uiChangeListener;
    }


}
