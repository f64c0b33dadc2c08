/*
 * Keeps an in-memory cache of extensions and their notification sources for the host app, and
 * reports insertions, updates and deletions to registered listeners. The cache starts from the
 * Sync Manager tables (loadSyncManagerExtensions). Each sync or debounced content change reloads
 * extensions from a join of the Extension and Registration tables and sources from the
 * notification source provider. It then diffs them against the cache by package name and by source
 * id. All diffing runs on the supplied Handler, while the synchronous lookup methods read the
 * cache under the object lock; after destroy, performSync and the observer callbacks return early.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.NotificationSource;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.service.HostAppService;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class keeps track of changes in Extensions and Notification Sources available to the
 * Smart Connect app.
 */
public class ExtensionManager implements ExtensionByPkgProvider, ExtensionByCidProvider,
        ExtensionByApiRegistrationProvider {

    private static final String LOG_TAG = "HostAppExtensionManager: ";

    /**
     * Table names are spliced directly into the raw SQL built by loadSmartConnectExtensions, so
     * they must match the provider's schema.
     */
    private static final String EXTENSION_TABLE = "Extension";

    private static final String REGISTRATION_TABLE = "Registration";

    /**
     * Join key: a Registration row belongs to the Extension row whose _id equals this column.
     */
    private static final String REGISTRATION_EXTENSION_ID = REGISTRATION_TABLE + ".extensionId";

    /**
     * Each alias constant names one result column of the join query; JOIN_PROJECTION maps it to a
     * table-qualified column, and the cursor readers look columns up by these aliases.
     */
    private static final String EXTENSION_ID_ALIAS = "Ext_Id";

    private static final String EXTENSION_NAME_ALIAS = "Ext_Name";

    private static final String EXTENSION_ICON_URI_ALIAS = "Ext_IconUri";

    private static final String EXTENSION_48PX_ICON_URI_ALIAS = "Ext_48PxIconUri";

    private static final String EXTENSION_HOST_APP_ICON_URI_ALIAS = "Ext_HostAppIconUri";

    private static final String EXTENSION_ICON_URI_BLACK_WHITE_ALIAS = "Ext_IconUriBlackWhite";

    private static final String EXTENSION_CONFIGURATION_ACTIVITY_ALIAS = "Ext_ConfActivity";

    private static final String EXTENSION_CONFIGURATION_TEXT_ALIAS = "Ext_ConfText";

    private static final String EXTENSION_NOTIFICATION_API_VERSION_ALIAS = "Ext_NotificationApiVers";

    private static final String EXTENSION_PACKAGE_NAME_ALIAS = "Ext_PackageName";

    private static final String EXTENSION_LAUNCH_MODE_ALIAS = "Ext_launchMode";

    private static final String EXTENSION_KEY_ALIAS = "Ext_Key";

    /**
     * The join condition compares this alias with the manager's package name, so only
     * registrations made for this host attach to an extension row.
     */
    private static final String REGISTRATION_HOST_APPLICATION_PACKAGE_ALIAS = "Reg_HostAppPackage";

    private static final String REGISTRATION_WIDGET_API_VERSION_ALIAS = "Reg_WidgetApiVersion";

    private static final String REGISTRATION_CONTROL_API_VERSION_ALIAS = "Reg_ControlApiVersion";

    private static final String REGISTRATION_SENSOR_API_VERSION_ALIAS = "Reg_SensorApiVersion";

    private static final String REGISTRATION_CONTROL_BACK_INTERCEPT_ALIAS = "Reg_ControlBackIntercept";

    private static final String REGISTRATION_LOW_POWER_SUPPORT_ALIAS = "Reg_LowPowerSupport";

    /**
     * The Registration _id gets its own alias so it does not collide with the Extension _id in the
     * same result row.
     */
    private static final String REGISTRATION_ID_ALIAS = "Reg_ApiRegistrationId";

    private final Context mContext;

    /**
     * Supplies a fresh cid for each extension that handleExtensionChanges sees for the first time.
     */
    private final CidProvider mCidProvider;

    /**
     * Maps the id set through setId to its Extension. handleExtensionChanges swaps in a whole new
     * table instead of editing this one, and doClear empties it.
     */
    private Hashtable<Long, Extension> mExtensionCache;

    /**
     * Set once by destroy and never cleared; every read and write happens while holding
     * QUITTING_LOCK.
     */
    private Boolean mQuitting = false;

    private final Object QUITTING_LOCK = new Object();

    /**
     * Each observer field is null while unregistered, so enableContentObservers and
     * disableContentObservers can be called repeatedly without double registration.
     */
    private ExtensionObserver mExtensionObserver;

    private ApiRegistrationObserver mApiRegistrationObserver;

    private NotificationSourceObserver mNotificationSourceObserver;

    /**
     * Copy-on-write lists let listeners be added or removed from another thread, or from inside a
     * callback, while a notification loop iterates over a snapshot.
     */
    private final List<ExtensionsChangeListener> mExtensionsChangeListeners =
            new CopyOnWriteArrayList<ExtensionsChangeListener>();

    private final List<NotificationSourcesChangeListener> mNotificationSourcesChangeListeners =
            new CopyOnWriteArrayList<NotificationSourcesChangeListener>();

    /**
     * Host package used as the bound argument that filters registrations in the join query.
     */
    private final String mPackageName;

    /**
     * Thread on which syncs, clears, deferred cid lookups, destroy callbacks and every
     * ContentObserver callback run.
     */
    private final Handler mHandler;

    /**
     * Child halves created by splitting dual extensions during the last
     * loadSmartConnectExtensions; cleared at the start of each load.
     */
    private ArrayList<Extension> mExtraExtensions = null;


    /**
     * Maps each alias to its qualified column for building the SELECT list. HashMap order is
     * unspecified, which does no harm because every column is read back by alias, never by
     * position.
     */
    private static final HashMap<String, String> JOIN_PROJECTION = new HashMap<String, String>();
    static {
        JOIN_PROJECTION.put(EXTENSION_ID_ALIAS, EXTENSION_TABLE + "._id");
        JOIN_PROJECTION.put(EXTENSION_NAME_ALIAS, EXTENSION_TABLE + ".name");
        JOIN_PROJECTION.put(EXTENSION_KEY_ALIAS, EXTENSION_TABLE + ".extension_key");
        JOIN_PROJECTION.put(EXTENSION_NOTIFICATION_API_VERSION_ALIAS, EXTENSION_TABLE
                + ".notificationApiVersion");
        JOIN_PROJECTION.put(EXTENSION_CONFIGURATION_ACTIVITY_ALIAS, EXTENSION_TABLE
                + ".configurationActivity");
        JOIN_PROJECTION.put(EXTENSION_CONFIGURATION_TEXT_ALIAS, EXTENSION_TABLE
                + ".configurationText");
        JOIN_PROJECTION.put(EXTENSION_HOST_APP_ICON_URI_ALIAS, EXTENSION_TABLE
                + ".iconLargeUri");
        JOIN_PROJECTION.put(EXTENSION_ICON_URI_ALIAS, EXTENSION_TABLE
                + ".extensionIconUri");
        JOIN_PROJECTION.put(EXTENSION_48PX_ICON_URI_ALIAS, EXTENSION_TABLE
                + ".extension48PxIconUri");
        JOIN_PROJECTION.put(EXTENSION_ICON_URI_BLACK_WHITE_ALIAS, EXTENSION_TABLE
                + ".extensionIconUriBlackWhite");
        JOIN_PROJECTION.put(EXTENSION_PACKAGE_NAME_ALIAS, EXTENSION_TABLE
                + ".packageName");
        JOIN_PROJECTION.put(EXTENSION_LAUNCH_MODE_ALIAS, EXTENSION_TABLE
                + ".launchMode");
        JOIN_PROJECTION.put(REGISTRATION_HOST_APPLICATION_PACKAGE_ALIAS, REGISTRATION_TABLE
                + ".hostAppPackageName");
        JOIN_PROJECTION.put(REGISTRATION_WIDGET_API_VERSION_ALIAS, REGISTRATION_TABLE
                + ".widgetApiVersion");
        JOIN_PROJECTION.put(REGISTRATION_CONTROL_API_VERSION_ALIAS, REGISTRATION_TABLE
                + ".controlApiVersion");
        JOIN_PROJECTION.put(REGISTRATION_SENSOR_API_VERSION_ALIAS, REGISTRATION_TABLE
                + ".sensorApiVersion");
        JOIN_PROJECTION.put(REGISTRATION_CONTROL_BACK_INTERCEPT_ALIAS, REGISTRATION_TABLE
                + ".controlBackIntercept");
        JOIN_PROJECTION.put(REGISTRATION_LOW_POWER_SUPPORT_ALIAS, REGISTRATION_TABLE
                + ".lowPowerSupport");
        JOIN_PROJECTION.put(REGISTRATION_ID_ALIAS, REGISTRATION_TABLE
                + "._id");
    }

    /**
     * Cached extensions with ids below -2 are collected as extra extensions. Children of dual
     * extensions get the negated parent id, so parent id 5 yields -5 (counted), while parent ids 1
     * and 2 yield -1 and -2 (not counted).
     */
    private final int APP_RECOMMENDER_EXT_ID = -2;


    /**
     * This interface is used to notify listeners of any changes to Registered Extensions.
     */
    public interface ExtensionsChangeListener {

        /**
         * This method is called when a new Extension is added.
         * @param newExtensions a List of new Extensions.
         */
        public void onExtensionsInserted(List<Extension> newExtensions);

        /**
         * This method is called when an Extension is removed.
         * @param deletedExtensions a List of old Extensions.
         */
        public void onExtensionsDeleted(List<Extension> deletedExtensions);

        /**
         * This method is called when one or more of the currently available Extensions is updated.
         * @param newExtensions a List of new Extensions.
         * @param oldExtensions a List of old Extensions.
         */
        public void onExtensionsUpdated(List<Extension> newExtensions,
                List<Extension> oldExtensions);

        /**
         * This method is called when an Extension content provider sync has finished.
         */
        public void onSyncFinished();
    }

    /**
     * This interface is used to notify listeners of any changes to Notification Sources.
     */
    public interface NotificationSourcesChangeListener {
        /**
         * This method is called when a new Notification Source is added.
         * @param newSources a List of new NotificationSources.
         */
        public void onNotificationSourcesInserted(List<NotificationSource> newSources);

        /**
         * This method is called when a NotificationSource is removed.
         * @param deletedSources a List of old NotificationSources.
         */
        public void onNotificationSourcesDeleted(List<NotificationSource> deletedSources);

        /**
         * This method is called when one or more of the currently available NotificationSources
         * is updated.
         * @param newSources a List of new NotificationSources.
         * @param oldSources a List of old NotificationSources.
         */
        public void onNotificationSourcesUpdated(List<NotificationSource> newSources,
                List<NotificationSource> oldSources);
    }

    public ExtensionManager(Context context, String packageName, Handler handler,
            CidProvider cidProvider) {
        mContext = context;
        mPackageName = packageName;
        mHandler = handler;
        mExtensionCache = new Hashtable<Long, Extension>();
        mExtraExtensions = new ArrayList<Extension>();
        mCidProvider = cidProvider;
        // The initial cache is built synchronously on the calling thread and no listener hears
        // about it; observers stay unregistered until enableContentObservers is called.
        loadSyncManagerExtensions(mExtensionCache);
    }

    /**
     * This method adds a {@link NotificationSourcesChangeListener} to receive updates of
     * Notification Source changes.
     * @param listener the NotificationSourcesChangeListener to add
     */
    public void addNotificationSourcesChangeListener(
            NotificationSourcesChangeListener listener) {
        // Null and already present listeners are ignored, so each listener is called at most once
        // per event.
        if (listener != null
                && !mNotificationSourcesChangeListeners.contains(listener)) {
            mNotificationSourcesChangeListeners.add(listener);
        }
    }

    /**
     * This method adds an {@link ExtensionsChangeListener} to receive updates of Extension
     * changes.
     * @param listener the ExtensionsChangeListener to add
     */
    public void addExtensionsChangeListener(ExtensionsChangeListener listener) {
        // Same rule as for source listeners: null and duplicate registrations are skipped.
        if (listener != null && !mExtensionsChangeListeners.contains(listener)) {
            mExtensionsChangeListeners.add(listener);
        }
    }

    /**
     * This method removes an {@link ExtensionsChangeListener}.
     * @param listener the ExtensionsChangeListener to remove
     */
    public void removeExtensionsChangeListener(ExtensionsChangeListener listener) {
        // Removing a null or unknown listener does nothing.
        if (listener != null && mExtensionsChangeListeners.contains(listener)) {
            mExtensionsChangeListeners.remove(listener);
        }
    }

    /**
     * This method marks the manager as quitting and posts the callback. After that,
     * the manager no longer handles changes.
     */
    public void destroy(final Runnable callback) {
        // Only the first call sets the flag and posts its callback; later calls return without
        // ever running the callback they were given.
        synchronized (QUITTING_LOCK) {
            if (mQuitting) {
                return;
            }
            mQuitting = true;
        }

        // The callback is queued behind work already posted to the handler, so a sync queued
        // without delay finishes first. Observers stay registered, but their callbacks return once
        // the flag is set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Register ContentObservers to listen for changes.
     */
    public void enableContentObservers() {
        // Each observer is built with mHandler, so onChange is delivered on that thread. The true
        // argument asks for changes to any URI below the table URI as well.
        if (mExtensionObserver == null) {
            mExtensionObserver = new ExtensionObserver(mHandler);
            mContext.getContentResolver().registerContentObserver(
                    Registration.Extension.URI, true, mExtensionObserver);
        }

        if (mApiRegistrationObserver == null) {
            mApiRegistrationObserver = new ApiRegistrationObserver(mHandler);
            mContext.getContentResolver().registerContentObserver(
                    Registration.ApiRegistration.URI, true, mApiRegistrationObserver);
        }

        if (mNotificationSourceObserver == null) {
            mNotificationSourceObserver = new NotificationSourceObserver(mHandler);
            mContext.getContentResolver().registerContentObserver(
                    Notification.Source.URI, true, mNotificationSourceObserver);
        }
    }

    /**
     * Unregister ContentObservers that listen for changes.
     */
    public void disableContentObservers() {
        // Each observer field is nulled after unregistering, so a later enableContentObservers
        // registers new observers.
        if (mContext != null) {
            if (mNotificationSourceObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mNotificationSourceObserver);
                mNotificationSourceObserver = null;
            }
            if (mApiRegistrationObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mApiRegistrationObserver);
                mApiRegistrationObserver = null;
            }
            if (mExtensionObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mExtensionObserver);
                mExtensionObserver = null;
            }
        }
    }

    /**
     * Perform sync of all Extensions with the {@link ExtensionsChangeListener}
     */
    public void performSync(final boolean clearExtensionCache) {
        // The quitting check happens only when posting, so a sync posted just before destroy still
        // runs.
        synchronized (QUITTING_LOCK) {
            if (mQuitting) {
                return;
            }
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing and reloading the Sync Manager tables resets the baseline, so the
                // following diff reports changes relative to the stored data, not to the previous
                // in-memory state.
                if (clearExtensionCache) {
                    doClear();
                    loadSyncManagerExtensions(mExtensionCache);
                }

                // Extensions are diffed before sources so that source matching uses the newly
                // swapped cache. onSyncFinished comes only after both diffs and their listener
                // callbacks.
                handleExtensionChanges();
                handleNotificationSourceChanges();

                for (ExtensionsChangeListener listener: mExtensionsChangeListeners) {
                    listener.onSyncFinished();
                }
            }
        });
    }

    /**
     * The default sync always rebuilds the baseline from the Sync Manager tables.
     */
    public void performSync() {
        performSync(true);
    }

    /**
     * This method loads Smart Connect Extensions from {@link Registration.Extension} to the extensions hashtable.
     * @param extensions the hashtable to hold the loaded Extensions.
     */
    public synchronized void loadSmartConnectExtensions(Hashtable<Long, Extension> extensions) {
        // Children from a previous load are discarded before the new rows are split.
        mExtraExtensions.clear();
        Cursor cur = null;
        try {
            ContentResolver cr = mContext.getContentResolver();

            // Builds "SELECT column AS alias, ..." from JOIN_PROJECTION; the substring then drops
            // the trailing comma.
            StringBuilder projection = new StringBuilder("SELECT ");
            String _column, _alias;
            for (Map.Entry<String, String> entry : JOIN_PROJECTION.entrySet()) {
                _alias = entry.getKey();
                _column = entry.getValue();
                projection.append(_column).append(" AS ").append(_alias).append(",");
            }
            String query = projection.substring(0, projection.length() - 1);

            // The LEFT OUTER JOIN keeps extensions that have no Registration row for this host
            // package; their registration columns come back null. The host package test sits in
            // the ON clause, not a WHERE, so those extension rows are not filtered out.
            query += " FROM " + EXTENSION_TABLE + " LEFT OUTER JOIN " + REGISTRATION_TABLE + " ON "
                    + EXTENSION_ID_ALIAS + "=" + REGISTRATION_EXTENSION_ID + " AND "
                    + REGISTRATION_HOST_APPLICATION_PACKAGE_ALIAS + "=?";

            String[] args = {
                mPackageName
            };

            // The raw SQL travels as the selection of a query on the host service's raw query URI,
            // with the package name as its one bound argument; projection and sort order are null.
            cur = cr.query(HostAppService.RawQuery.URI, null, query, args, null);

            while (cur != null && cur.moveToNext()) {
                long id = cur.getLong(cur.getColumnIndexOrThrow(EXTENSION_ID_ALIAS));
                String name = cur.getString(cur.getColumnIndexOrThrow(EXTENSION_NAME_ALIAS));
                int notificationApiVersion = cur.getInt(cur.getColumnIndexOrThrow(
                        EXTENSION_NOTIFICATION_API_VERSION_ALIAS));
                int controlApiVersion = cur.getInt(cur.getColumnIndexOrThrow(
                        REGISTRATION_CONTROL_API_VERSION_ALIAS));

                String packageName = cur.getString(cur
                        .getColumnIndexOrThrow(EXTENSION_PACKAGE_NAME_ALIAS));

                String childName  = name + ".child";
                String childPackageName = packageName +".child";

                // launchMode 0 puts the control half on the home screen; any other value puts the
                // notification child there instead.
                boolean showControlExtensionOnHomeScreen = cur.getInt(cur
                        .getColumnIndexOrThrow(EXTENSION_LAUNCH_MODE_ALIAS)) == 0;

                // An extension using both notification and control APIs is split in two. Example:
                // id 7, name Foo, package pkg, notification 1, control 2 gives a main extension
                // (7, Foo, pkg, notification 0, control 2) and a child (-7, Foo.child, pkg.child,
                // notification 1, control 0).
                boolean isDualExtension = (notificationApiVersion > 0 && controlApiVersion > 0);
                if (!isDualExtension) {
                    // A single-purpose extension keeps both versions as read and is stored under
                    // its own id.
                    Extension extension = addExtension(cur, id, name, packageName,
                            notificationApiVersion, controlApiVersion);
                    extensions.put(extension.getId(), extension);
                    continue;
                }

                Extension mainExtension = addExtension(cur, id, name, packageName, 0, controlApiVersion);
                // The child's sources are still loaded under the original package, because
                // addExtension reads the package name for the source query from the cursor, not
                // from its argument.
                Extension childExtension = addExtension(cur, -id, childName, childPackageName, notificationApiVersion, 0);
                extensions.put(mainExtension.getId(), mainExtension);
                extensions.put(childExtension.getId(), childExtension);

                // The child is tracked as an extra extension and linked through setChild;
                // getExtensionFromSource later uses the parent and child links to pick the
                // notification half.
                mExtraExtensions.add(childExtension);
                mExtraExtensions.remove(mainExtension);
                mainExtension.setChild(childExtension);

                mainExtension.showOnHomeScreen(showControlExtensionOnHomeScreen);
                childExtension.showOnHomeScreen(!showControlExtensionOnHomeScreen);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Builds one Extension from the current cursor row. Id, name, package and both API versions
     * come from the arguments so the dual split can override them; the other fields come from the
     * row. Sources are loaded only when the notification version is positive.
     */
    private Extension addExtension(Cursor cur, long id, String name, String packageName,
            int notificationApiVersion, int controlApiVersion) {
        List<NotificationSource> sources = null;
        if (notificationApiVersion > 0) {
            String smartConnectID = cur.getString(cur
                    .getColumnIndexOrThrow(EXTENSION_PACKAGE_NAME_ALIAS));
            sources = loadSmartConnectSources(smartConnectID);
        }

        Extension extension = new Extension(
                name,
                cur.getString(cur.getColumnIndexOrThrow(EXTENSION_KEY_ALIAS)),
                notificationApiVersion,
                cur.getString(cur.getColumnIndexOrThrow(EXTENSION_CONFIGURATION_ACTIVITY_ALIAS)),
                cur.getString(cur.getColumnIndexOrThrow(EXTENSION_CONFIGURATION_TEXT_ALIAS)),
                cur.getString(cur.getColumnIndexOrThrow(EXTENSION_HOST_APP_ICON_URI_ALIAS)),
                cur.getString(cur.getColumnIndexOrThrow(EXTENSION_ICON_URI_ALIAS)),
                cur.getString(cur.getColumnIndexOrThrow(EXTENSION_48PX_ICON_URI_ALIAS)),
                cur.getString(cur.getColumnIndexOrThrow(EXTENSION_ICON_URI_BLACK_WHITE_ALIAS)),
                packageName,
                sources,
                cur.getString(cur.getColumnIndexOrThrow(REGISTRATION_HOST_APPLICATION_PACKAGE_ALIAS)),
                cur.getInt(cur.getColumnIndexOrThrow(REGISTRATION_WIDGET_API_VERSION_ALIAS)),
                controlApiVersion,
                cur.getInt(cur.getColumnIndexOrThrow(REGISTRATION_SENSOR_API_VERSION_ALIAS)),
                -1, //smartConnectCid does not exist in the Smart Connect db!
                cur.getInt(cur.getColumnIndexOrThrow(EXTENSION_LAUNCH_MODE_ALIAS)),
                /*supportsLowPower*/cur.getInt(cur
                        .getColumnIndexOrThrow(REGISTRATION_LOW_POWER_SUPPORT_ALIAS)) > 0,
                cur.getInt(cur.getColumnIndexOrThrow(REGISTRATION_ID_ALIAS)));
        // The cache key and every getId lookup use this id, which is set after construction.
        extension.setId(id);
        extension.setSupportsControlBack(cur
                .getInt(cur
                        .getColumnIndexOrThrow(
                                REGISTRATION_CONTROL_BACK_INTERCEPT_ALIAS)) != 0);
        if (Dbg.d()) {
            Dbg.d(LOG_TAG + "found SC Extension %s, id: %d, number of sources: %d ",
                    extension.getName(),
                    id,
                    (sources != null ? sources.size() : 0));
        }

        return extension;
    }

    /**
     * Walks the sorted extra ids from the largest down, starting at -3 and stepping down by one
     * while the current id equals the candidate. The first mismatch stops the scan. Example: ids
     * -7, -4, -3 give -5; with no extras the result is -3. The int-to-Long comparison unboxes, so
     * it is numeric.
     */
    private synchronized int getNewId() {
        List<Long> idList = new ArrayList<Long>();
        for (Extension extension : mExtraExtensions) {
            idList.add(extension.getId());
        }
        Collections.sort(idList);
        int newId = -3;
        for (int i = idList.size() - 1; i >= 0; i--) {
            if (newId != idList.get(i)) {
                break;
            }
            newId -= 1;
        }
        return newId;
    }

    /**
     * This method loads Sync Manager Extensions from {@link SyncData.Extension} to the extensions hashtable
     * @param extensions the hashtable to hold the loaded Extensions
     */
    private void loadSyncManagerExtensions(Hashtable<Long, Extension> extensions) {
        // Reads every row of the Sync Manager extension table. Unlike the join path, these rows
        // carry their own cid and installed flag, and no dual split is applied.
        Cursor cur = null;
        try {
            ContentResolver cr = mContext.getContentResolver();

            String[] projection = new String[] {
                    "_id",
                    "configurationActivity",
                    "configurationText",
                    "controlApiVersion",
                    "extensionIconUri",
                    "extension48PxIconUri",
                    "extensionIconUriBlackWhite",
                    "extensionId",
                    "extension_key",
                    "iconLargeUri",
                    "hostAppPackageName",
                    "name",
                    "notificationApiVersion",
                    "packageName",
                    "sensorApiVersion",
                    "widgetApiVersion",
                    "cid",
                    "lowPowerSupport",
                    "launchMode",
                    "isInstalled",
                    "controlBackIntercept",
                    "apiRegistrationId",
            };

            cur = cr.query(SyncData.Extension.URI, projection, null, null, null);

            while (cur != null && cur.moveToNext()) {
                // The cache key is the extensionId column, not the table's own _id.
                long id = cur.getLong(cur.getColumnIndexOrThrow("extensionId"));
                String packageName = cur.getString(cur.getColumnIndexOrThrow("packageName"));

                // Sources come from the Sync Manager source table for this package, so each keeps
                // its stored cid.
                List<NotificationSource> sources = loadSyncManagerSources(packageName);

                Extension extension = new Extension(
                        cur.getString(cur.getColumnIndexOrThrow("name")),
                        cur.getString(cur.getColumnIndexOrThrow("extension_key")),
                        cur.getInt(cur.getColumnIndexOrThrow("notificationApiVersion")),
                        cur.getString(cur.getColumnIndexOrThrow("configurationActivity")),
                        cur.getString(cur.getColumnIndexOrThrow("configurationText")),
                        cur.getString(cur.getColumnIndexOrThrow("iconLargeUri")),
                        cur.getString(cur.getColumnIndexOrThrow("extensionIconUri")),
                        cur.getString(cur.getColumnIndexOrThrow("extension48PxIconUri")),
                        cur.getString(cur.getColumnIndexOrThrow("extensionIconUriBlackWhite")),
                        cur.getString(cur.getColumnIndexOrThrow("packageName")),
                        sources,
                        cur.getString(cur.getColumnIndexOrThrow("hostAppPackageName")),
                        cur.getInt(cur.getColumnIndexOrThrow("widgetApiVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow("controlApiVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow("sensorApiVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow("cid")),
                        cur.getInt(cur.getColumnIndexOrThrow("launchMode")),
                        /*supportsLowPower*/cur.getInt(cur.getColumnIndexOrThrow("lowPowerSupport")) > 0,
                        cur.getInt(cur.getColumnIndexOrThrow("apiRegistrationId")));

                extension.setId(id);
                // Only Sync Manager rows set the installed flag; extensions built from the join
                // never call setInstalled.
                extension.setInstalled(cur.getInt(cur.getColumnIndexOrThrow("isInstalled")) != 0);
                extension.setSupportsControlBack(cur.getInt(cur.getColumnIndexOrThrow("controlBackIntercept")) != 0);

                if (Dbg.d()) {
                    Dbg.d(LOG_TAG + "found SM Extension %s, id: %d, number of sources: %d ",
                            extension.getName(),
                            id,
                            (sources != null ? sources.size() : 0));
                }

                extensions.put(extension.getId(), extension);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * A null package drops the selection, so every source is returned;
     * handleNotificationSourceChanges relies on that. No cid is read from this table. The result
     * is a copy-on-write list, or null when nothing matched.
     */
    private List<NotificationSource> loadSmartConnectSources(String packageName) {
        List<NotificationSource> sources = new ArrayList<NotificationSource>();
        String selection = null;
        String[] selectionArgs = null;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = null;

        String[] projection = new String[] {
                "packageName",
                "action_1",
                "action_2",
                "action_3",
                "action_icon_1",
                "action_icon_2",
                "action_icon_3",
                "enabled",
                "extension_specific_id",
                "iconUri1",
                "iconUri2",
                "iconUriBlackWhite",
                "name",
                "textToSpeech",
                "updateTime",
                "color",
                "_id",
        };

        if (packageName != null) {
            selection = "packageName = ?";
            String[] args = {
                    packageName
            };
            selectionArgs = args;
        }

        try {
            cur = cr.query(Notification.Source.URI, projection, selection, selectionArgs, null);

            while (cur != null && cur.moveToNext()) {
                NotificationSource source = new NotificationSource(
                        cur.getLong(cur.getColumnIndexOrThrow("_id")),
                        cur.getString(cur.getColumnIndexOrThrow("packageName")),
                        cur.getString(cur.getColumnIndexOrThrow("name")),
                        cur.getString(cur.getColumnIndexOrThrow("extension_specific_id")),
                        cur.getString(cur.getColumnIndexOrThrow("iconUri1")),
                        cur.getString(cur.getColumnIndexOrThrow("iconUri2")),
                        cur.getString(cur.getColumnIndexOrThrow("iconUriBlackWhite")),
                        cur.getString(cur.getColumnIndexOrThrow("action_1")),
                        cur.getString(cur.getColumnIndexOrThrow("action_2")),
                        cur.getString(cur.getColumnIndexOrThrow("action_3")),
                        cur.getString(cur.getColumnIndexOrThrow("action_icon_1")),
                        cur.getString(cur.getColumnIndexOrThrow("action_icon_2")),
                        cur.getString(cur.getColumnIndexOrThrow("action_icon_3")),
                        cur.getString(cur.getColumnIndexOrThrow("textToSpeech")),
                        cur.getLong(cur.getColumnIndexOrThrow("updateTime")),
                        cur.getInt(cur.getColumnIndexOrThrow("enabled")) != 0,
                        cur.getInt(cur.getColumnIndexOrThrow("color"))
                );
                sources.add(source);
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return sources.size() > 0 ? new CopyOnWriteArrayList<NotificationSource>(sources) : null;
    }

    /**
     * Same columns as the Smart Connect loader, read from the Sync Manager table instead: the id
     * comes from source_id and each source gets its stored cid. The result is a plain list, or
     * null when empty.
     */
    private List<NotificationSource> loadSyncManagerSources(String packageName) {
        List<NotificationSource> sources = new ArrayList<NotificationSource>();
        String selection = null;
        String[] selectionArgs = null;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = null;

        String[] projection = new String[] {
                "packageName",
                "action_1",
                "action_2",
                "action_3",
                "action_icon_1",
                "action_icon_2",
                "action_icon_3",
                "enabled",
                "extension_specific_id",
                "iconUri1",
                "iconUri2",
                "iconUriBlackWhite",
                "name",
                "textToSpeech",
                "updateTime",
                "color",
                "cid",
                "source_id",
        };

        if (packageName != null) {
            selection = "packageName = ?";
            String[] args = {
                    packageName
            };
            selectionArgs = args;
        }

        try {
            cur = cr.query(SyncData.NotificationSource.URI, projection, selection, selectionArgs, null);

            while (cur != null && cur.moveToNext()) {
                NotificationSource source = new NotificationSource(
                        cur.getLong(cur.getColumnIndexOrThrow("source_id")),
                        cur.getString(cur.getColumnIndexOrThrow("packageName")),
                        cur.getString(cur.getColumnIndexOrThrow("name")),
                        cur.getString(cur.getColumnIndexOrThrow("extension_specific_id")),
                        cur.getString(cur.getColumnIndexOrThrow("iconUri1")),
                        cur.getString(cur.getColumnIndexOrThrow("iconUri2")),
                        cur.getString(cur.getColumnIndexOrThrow("iconUriBlackWhite")),
                        cur.getString(cur.getColumnIndexOrThrow("action_1")),
                        cur.getString(cur.getColumnIndexOrThrow("action_2")),
                        cur.getString(cur.getColumnIndexOrThrow("action_3")),
                        cur.getString(cur.getColumnIndexOrThrow("action_icon_1")),
                        cur.getString(cur.getColumnIndexOrThrow("action_icon_2")),
                        cur.getString(cur.getColumnIndexOrThrow("action_icon_3")),
                        cur.getString(cur.getColumnIndexOrThrow("textToSpeech")),
                        cur.getLong(cur.getColumnIndexOrThrow("updateTime")),
                        cur.getInt(cur.getColumnIndexOrThrow("enabled")) != 0,
                        cur.getInt(cur.getColumnIndexOrThrow("color"))
                );
                source.setCid(cur.getInt(cur.getColumnIndexOrThrow("cid")));
                sources.add(source);
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return sources.size() > 0 ? sources : null;
    }

    /**
     * Returns a copy, so callers can iterate or modify it without touching the cache.
     */
    public synchronized ArrayList<Extension> getExtensions() {
        return new ArrayList<Extension>(mExtensionCache.values());
    }

    /**
     * Keeps extensions whose notification API version is above zero; after a dual split that
     * includes child halves but not their control parents.
     */
    public synchronized ArrayList<Extension> getNotificationExtensions() {
        ArrayList<Extension> allExtensions = new ArrayList<Extension>(mExtensionCache.values());
        ArrayList<Extension> notificationExtensions = new ArrayList<Extension>();

        for (Extension extension : allExtensions) {
            if (extension.getNotificationApiVersion() > 0) {
                notificationExtensions.add(extension);
            }
        }

        return notificationExtensions;
    }

    /**
     * Looks up by the key set through setId, so a dual child is found under the negated parent id.
     */
    public synchronized Extension getExtension(long extId) {
        Extension extension = mExtensionCache.get(extId);

        return extension;
    }

    /**
     * Returns the smart connect input extension based on the received source id
     * or null if no extension is associated with the input param smartConnectSourceid.
     */
    public synchronized Extension getExtensionFromSource(long smartConnectSourceId) {
        for (Extension extension : mExtensionCache.values()) {
            for (NotificationSource source : extension.getNotificationSources()) {
                if (source.getSmartConnectSourceId() == smartConnectSourceId) {
                    // On a hit, returns whichever half of a dual pair handles notifications: the
                    // parent when it has a positive notification version, else the child when it
                    // does, else the extension itself. Extensions are scanned in unspecified
                    // Hashtable order, and the first source match wins.
                    if (extension.getParent() != null && extension.getParent().getNotificationApiVersion() > 0) {
                        extension = extension.getParent();
                    } else if (extension.getChild() != null && extension.getChild().getNotificationApiVersion() > 0) {
                        extension = extension.getChild();
                    }
                    return extension;
                }
            }
        }
        return null;
    }

    /**
     * Get notification source.
     * @param smartConnectSourceId Id of the source.
     */
    public synchronized NotificationSource getSource(long smartConnectSourceId) {
        // Returns the first source in any cached extension with this Smart Connect source id, or
        // null.
        for (Extension extension : mExtensionCache.values()) {
            for (NotificationSource source : extension.getNotificationSources()) {
                if (source.getSmartConnectSourceId() == smartConnectSourceId) {
                    return source;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized Extension getExtension(String packageName) {
        Extension foundExtension = null;

        // Exact package match, first found in Hashtable order. Children are stored under the
        // package plus .child, so only that name matches them.
        for (Extension extension : mExtensionCache.values()) {
            if (extension.getPackageName().equals(packageName)) {
                foundExtension = extension;
                break;
            }
        }

        return foundExtension;
    }

    @Override
    public synchronized Extension getCtrlExtension(String extensionPackageName) {
        Extension extensionFound = null;

        for (Extension extension : mExtensionCache.values()) {
            // Only control-capable extensions are considered, and the match uses
            // getBasePackageName instead of getPackageName.
            if (extension.getControlApiVersion() > 0) {
                if (extension.getBasePackageName().equals(extensionPackageName)) {
                    extensionFound = extension;
                    break;
                }
            }
        }

        return extensionFound;
    }

    @Override
    public synchronized Extension getExtensionByCid(int cid) {
        Extension foundExtension = null;

        // Extensions built from the join carry cid -1 until handleExtensionChanges calls setCid or
        // setCids on them.
        for (Extension extension : mExtensionCache.values()) {
            if (extension.getCid() == cid) {
                foundExtension = extension;
                break;
            }
        }
        return foundExtension;
    }


    @Override
    public synchronized Extension getExtensionByApiRegistrationId(int apiRegistrationId) {
        Extension foundExtension = null;

        for (Extension extension : mExtensionCache.values()) {
            if (extension.getApiRegistrationId() == apiRegistrationId) {
                foundExtension = extension;
                break;
            }
        }
        return foundExtension;
    }


    @Override
    public synchronized void getExtensionByCid(final int cid, final ExtensionListener extensionListener) {
        // The lookup is queued on the handler instead of run here, so it sees the cache after any
        // sync already queued, and the listener is called on the handler thread. The method's lock
        // is held only while posting.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Extension foundExtension = null;
                for (Extension extension : mExtensionCache.values()) {
                    if (extension.getCid() == cid) {
                        foundExtension = extension;
                        break;
                    }
                }
                extensionListener.onDone(cid, foundExtension);
            }
        });
    }

    private void handleExtensionChanges() {
        if (Dbg.v()) {
            Dbg.v("Extension Changes event");
        }


        // freshHash becomes the new cache at the end, so any fresh extension the diff drops must
        // be removed from it.
        Hashtable<Long, Extension> freshHash = new Hashtable<Long, Extension>();

        if (mExtraExtensions.isEmpty()) {
            for (Extension cache : mExtensionCache.values()) {
                if (cache.getId() < APP_RECOMMENDER_EXT_ID) {
                    mExtraExtensions.add(cache);
                }
            }
        }
        loadSmartConnectExtensions(freshHash);

        ArrayList<Extension> freshList = new ArrayList<Extension>(freshHash.values());
        ArrayList<Extension> existingExtensions;
        List<Extension> newExtensions = new ArrayList<Extension>();
        List<Extension> deletedExtensions = new ArrayList<Extension>();
        List<Extension> updatedExtensionsNew = new ArrayList<Extension>();
        List<Extension> updatedExtensionsOld = new ArrayList<Extension>();
        boolean nextExtension;

        if (Dbg.v()) {
            Dbg.v(LOG_TAG + " : extension cache (syncdb) contains:");
            for (Extension ex : getExtensions()) {
                if (Dbg.v()) Dbg.v(LOG_TAG + " : %s, cid: 0x%08x", ex.getName(),ex.getCid());
            }
            Dbg.v(LOG_TAG + "  freshHash (registration) contains:");
            for (Extension ex : freshList) {
                if (Dbg.v()) Dbg.v(LOG_TAG + " : %s, cid: 0x%08x", ex.getName(),ex.getCid());
            }
        }

        // Check for new Extensions
        existingExtensions = getExtensions();
        for (Extension freshExtension : freshList) {
            nextExtension = false;
            for (Extension extension : existingExtensions) {
                // Extensions match by package name only, and a match that differs under equals
                // counts as an update. Either way setCids receives the cached extension before the
                // fresh object replaces it in the cache.
                if (isSameExtension(freshExtension, extension)) {
                    if (!extension.equals(freshExtension)) {
                        if (Dbg.d()) {
                            Dbg.d(LOG_TAG + "Updated Extension: %s (id: %d, cid: 0x%08x)",
                                    extension.getName(), extension.getId(), extension.getCid());
                        }
                        updatedExtensionsNew.add(freshExtension);
                        updatedExtensionsOld.add(extension);
                    }
                    freshExtension.setCids(extension);
                    nextExtension = true;
                    break;
                }
            }

            if (nextExtension) {
                continue;
            }

            // New extension found
            if (freshExtension.getNotificationApiVersion() < 1
                    && TextUtils.isEmpty(freshExtension.getHostAppPackage())) {
                if (Dbg.d()) {
                    Dbg.d(LOG_TAG + "Ignoring " + freshExtension.getName()
                            + " change, hostAppPackage not set!");
                }
                freshHash.remove(freshExtension.getId());
            } else {
                if (Dbg.d()) {
                    Dbg.d(LOG_TAG + "New Extension: " + freshExtension.getName()
                            + "(id: " + freshExtension.getId()
                            + ", cid: " + freshExtension.getCid() + ")");
                }
                Dbg.d(LOG_TAG, "Installed extensions freshList = " + freshList.size()
                        + " existingExtensions = " + existingExtensions.size());
                // When the cache already holds more extensions than the maxExtensionCount
                // resource, a dialog activity is started for each new extension, which is still
                // added. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                // Activity.
                if (existingExtensions.size() > mContext
                        .getResources().getInteger(R.integer.maxExtensionCount)) {
                    Dbg.d("HostAppExtensionManager: Too many extenisons");
                    Intent intent = new Intent(mContext, MaxExtensionDialog.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                newExtensions.add(freshExtension);
            }
        }

        // Check for removed Extensions
        for (Extension extension : existingExtensions) {
            boolean isDeleted = true;
            for (Extension newExtension : freshList) {
                if (isSameExtension(extension, newExtension)) {
                    isDeleted = false;
                    break;
                }
            }

            if (isDeleted) {
                if (Dbg.d()) {
                    Dbg.d(LOG_TAG + "Deleted Extension: " + extension.getName()
                            + "(id: " + extension.getId()
                            + ", cid: " + extension.getCid() + ")");
                }
                deletedExtensions.add(extension);
                if (mExtraExtensions.contains(extension)) {
                    mExtraExtensions.remove(extension);
                }
            }
        }

        // The swap happens before any listener runs, so callbacks that query the manager see the
        // new cache.
        mExtensionCache = freshHash;

        // New extensions get their cid after the swap. They are the same objects held in the new
        // cache, so both listeners and later lookups see the cid. Listeners hear insertions, then
        // updates, then deletions.
        if (!newExtensions.isEmpty()) {
            for (Extension newExt : newExtensions) {
                newExt.setCid(mCidProvider.getNewCid());
            }
            if (Dbg.d()) Dbg.e("ExtensionManager: New extension found, inserting");
            for (ExtensionsChangeListener listener : mExtensionsChangeListeners) {
                listener.onExtensionsInserted(newExtensions);
            }
        }
        if (!updatedExtensionsNew.isEmpty()) {
            for (ExtensionsChangeListener listener : mExtensionsChangeListeners) {
                listener.onExtensionsUpdated(updatedExtensionsNew, updatedExtensionsOld);
            }
        }
        if (!deletedExtensions.isEmpty()) {
            for (ExtensionsChangeListener listener : mExtensionsChangeListeners) {
                listener.onExtensionsDeleted(deletedExtensions);
            }
        }
    }

    /**
     * An extension keeps its identity across loads through its package name, so the halves of a
     * dual pair (pkg and pkg.child) are tracked separately, and a changed package looks like a
     * deletion plus an insertion.
     */
    private boolean isSameExtension(Extension extensionOne, Extension extensionTwo) {
        return extensionOne != null && extensionTwo != null
                && extensionTwo.getPackageName().equals(extensionOne.getPackageName());
    }

    private void handleNotificationSourceChanges() {
        List<NotificationSource> newSources = new ArrayList<NotificationSource>();
        List<NotificationSource> deletedSources = new ArrayList<NotificationSource>();
        List<NotificationSource> updatedSources = new ArrayList<NotificationSource>();
        List<NotificationSource> updatedSourcesOldProperties = new ArrayList<NotificationSource>();
        NotificationSource freshSource;
        NotificationSource oldSource;

        // New Sources and Updated Sources
        List<NotificationSource> freshSources = loadSmartConnectSources(null);
        // A null result means the Smart Connect table has no sources. The removal pass below then
        // treats every cached source as deleted.
        int nFreshSources = (freshSources  != null ? freshSources.size() : 0);

        for(int j = 0; j < nFreshSources; j++) {
            freshSource = freshSources.get(j);
            boolean foundExtension = false;
            for (Extension extension : getExtensions()) {
                // A source belongs to the first cached extension with the same package name. A
                // dual child's package ends in .child, so sources match the main half and are
                // searched in its getNotificationSourcesFromDualExtension list.
                if (extension.getPackageName().equals(freshSource.getPackageName())) {
                    foundExtension = true;

                    boolean foundSource = false;
                    for (NotificationSource source : extension
                            .getNotificationSourcesFromDualExtension()) {
                        if (freshSource.getSmartConnectSourceId() == source.getSmartConnectSourceId()) {
                            foundSource = true;
                            // The Smart Connect loader never sets a cid, so a fresh cid of 0 is
                            // treated as unassigned, and the cached cid is copied across before
                            // the comparison.
                            if (freshSource.getCid() == 0 && source.getCid() != 0) {
                                freshSource.setCid(source.getCid());
                            }

                            if (!freshSource.equals(source)) {
                                if (Dbg.d()) {
                                    Dbg.d(LOG_TAG + "NotificationSource "
                                            + source.getSmartConnectSourceId()
                                            + " updated!");
                                }

                                // The fresh source is handed to addNotificationSource, and the
                                // cached object goes to listeners as the old properties.
                                extension.addNotificationSource(freshSource);
                                oldSource = source;
                                updatedSources.add(freshSource);
                                updatedSourcesOldProperties.add(oldSource);
                            }
                            break;
                        }
                    }

                    // The matched extension has no source with this id, so the source is added and
                    // reported as new.
                    if (!foundSource) {
                        if (Dbg.d()) {
                            Dbg.d(LOG_TAG + "New NotificationSource for extension %s!",
                                    extension.getName());
                        }
                        if (Dbg.d())
                            Dbg.d(LOG_TAG + "Source name: %s, color: 0x%08x",
                                freshSource.getName(),
                                freshSource.getColor());

                        extension.addNotificationSource(freshSource);
                        newSources.add(freshSource);
                    }
                    break;
                }
            }

            // A source whose package matches no cached extension is only logged, never stored or
            // reported.
            if (!foundExtension && Dbg.w()) {
                Dbg.w("%s NotificationSource (%s) for unknown/new extension!", LOG_TAG,
                        freshSource.getName());
            }
        }

        // Remove Sources
        ArrayList<Extension> extensionList = getExtensions();
        for (Extension extension : extensionList) {
            // Iterates a copy because removeNotificationSource changes the extension's list inside
            // the loop.
            List<NotificationSource> sources = new ArrayList<NotificationSource>(extension.getNotificationSources());

            for (NotificationSource source : sources) {
                boolean foundSource = false;
                if (freshSources != null) {
                    for (NotificationSource freshSrc : freshSources) {
                        if (freshSrc.getSmartConnectSourceId() == source
                                .getSmartConnectSourceId()) {
                            foundSource = true;
                            break;
                        }
                    }
                }

                if (foundSource == false) {
                    if (Dbg.d()) {
                        Dbg.d(LOG_TAG + "NotificationSource "
                                + source.getSmartConnectSourceId()
                                + " deleted!");
                    }

                    extension.removeNotificationSource(source);
                    deletedSources.add(source);
                }
            }
        }

        // Listeners hear insertions, updates and deletions in that order, each only when its list
        // is non-empty.
        if (!newSources.isEmpty()) {
            if (Dbg.d()) Dbg.e("ExtensionManager: New source found, inserting");
            for (NotificationSourcesChangeListener listener : mNotificationSourcesChangeListeners) {
                listener.onNotificationSourcesInserted(newSources);
            }
        }
        if (!updatedSources.isEmpty()) {
            for (NotificationSourcesChangeListener listener : mNotificationSourcesChangeListeners) {
                listener.onNotificationSourcesUpdated(updatedSources, updatedSourcesOldProperties);
            }
        }
        if (!deletedSources.isEmpty()) {
            for (NotificationSourcesChangeListener listener : mNotificationSourcesChangeListeners) {
                listener.onNotificationSourcesDeleted(deletedSources);
            }
        }
    }

    /**
     * Extension and registration changes share one debounced diff; a destroyed manager ignores
     * them.
     */
    private void onExtensionChanged() {
        synchronized (QUITTING_LOCK) {
            if (mQuitting) {
                return;
            }
        }

        postDelayedHandlingOfExtensionChanges();
    }

    /**
     * A single shared instance lets removeCallbacks cancel a pending run.
     */
    private final Runnable mExtensionChangeRunnable = new Runnable() {
        @Override
        public void run() {
            handleExtensionChanges();
        }
    };

    /**
     * Each change restarts a 5000 ms timer, so a burst of changes yields one diff 5 seconds after
     * the last one. Example: changes at 0 s, 2 s and 4 s run the diff once, at about 9 s.
     */
    private void postDelayedHandlingOfExtensionChanges() {
        mHandler.removeCallbacks(mExtensionChangeRunnable);
        mHandler.postDelayed(mExtensionChangeRunnable, 5000);
    }

    private void onApiRegistrationChanged() {
        synchronized (QUITTING_LOCK) {
            if (mQuitting) {
                return;
            }
        }
        postDelayedHandlingOfExtensionChanges();
    }

    /**
     * Unlike extension changes, source changes are diffed at once, on the observer's callback
     * thread, which is mHandler's thread.
     */
    private void onNotificationSourceChanged() {
        synchronized (QUITTING_LOCK) {
            if (mQuitting) {
                return;
            }
        }
        handleNotificationSourceChanges();
    }

    /**
     * A reset is a full sync that rebuilds the baseline from the Sync Manager tables.
     */
    public void reset() {
        if (Dbg.v()) {
            Dbg.v(LOG_TAG + "ExtensionManager reset received!");
        }
        performSync();
    }

    /**
     * Only empties the cache, on the handler thread. Nothing is reloaded or reported, so lookups
     * find nothing until the next sync or extension change.
     */
    public void clear() {
        if (Dbg.v()) {
            Dbg.v(LOG_TAG + "ExtensionManager clear received!");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doClear();
            }
        });
    }

    private void doClear() {
        mExtensionCache.clear();
    }

    /**
     * Each observer only forwards to its on...Changed method, which applies the quitting check.
     */
    private class ExtensionObserver extends ContentObserver {

        public ExtensionObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Dbg.v()) {
                Dbg.v(LOG_TAG + "Extension changed callback received!");
            }

            onExtensionChanged();
        }
    }

    private class ApiRegistrationObserver extends ContentObserver {

        public ApiRegistrationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Dbg.v()) {
                Dbg.v(LOG_TAG + "ApiRegistration changed callback received!");
            }

            onApiRegistrationChanged();
        }
    }

    private class NotificationSourceObserver extends ContentObserver {

        public NotificationSourceObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Dbg.v()) {
                Dbg.v(LOG_TAG + "NotificationSourceObserver changed callback received!");
            }

            onNotificationSourceChanged();
        }
    }
}
