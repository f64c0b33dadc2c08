package com.velnenor.smartconnect.hostapp.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.costanza.db.GeneralSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.service.HostAppService;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class used to get all events from the Smart Connect content providers and to notify listeners
 * about inserted, updated and deleted events.
 */
public class EventManager {

    /**
     * Maximum number of events kept per extension. Older events are deleted.
     */
    private static final int COUNT_LIMIT = 30;

    /**
     * Maximum number of events per extension that are inserted during the startup sync.
     */
    private static final int STARTUP_COUNT_LIMIT = 5;

    /**
     * The maximum number of variables that can be used in a query.
     */
    private static final int SQLITE_MAX_VARIABLE_NUMBER = 999;

    /**
     * Persists the highest provider event ID handled so far, so later insert syncs only query rows
     * above it.
     */
    private static final String LAST_SYNCED_EVENT_ID_KEY = "last_synced_event_id_key";

    /**
     * Alias for message string of event.
     */
    private static final String MESSAGE_ALIAS = "MessageAlias";

    private EventInsertContentObserver mEventInsertContentObserver;

    private EventUpdateContentObserver mEventUpdateContentObserver;

    private EventDeleteContentObserver mEventDeleteContentObserver;

    /**
     * Starts at 0 when nothing is stored, so the first incremental query is "_id > 0".
     */
    private Long mLastSyncedEventId;

    /**
     * Copy-on-write, so listeners can be added while a sync loop is iterating over them.
     */
    private final List<EventsChangeListener> mEventsChangeListeners
            = new CopyOnWriteArrayList<EventsChangeListener>();

    /**
     * Cached events per extension ID, newest first after each insert sync. Stays null until
     * updateEventsHashtable() runs; every sync path dereferences it.
     */
    private Hashtable<Long, List<Event>> mSyncDbEventsHash;

    /**
     * Caches source ID to extension ID. Only successful lookups are stored, so an unresolved
     * source is looked up again on every event.
     */
    private final Hashtable<Long, Long> mExtensionIdHash = new Hashtable<Long, Long>();

    private final ContentResolver mContentResolver;

    private final Handler mHandler;

    private final ExtensionManager mExtensionManager;

    private final Context mContext;

    public EventManager(Context context, Handler handler, ExtensionManager extensionManager) {
        super();

        mContext = context;
        mHandler = handler;
        mExtensionManager = extensionManager;
        mContentResolver = context.getContentResolver();
        mLastSyncedEventId = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                LAST_SYNCED_EVENT_ID_KEY, 0);
    }

    /**
     * Updates the lists of already inserted events with latest events found in the Sync DB.
     * This method should run before any calls to onEventInserted(), onEventUpdated() or
     * onEventDeleted() are made.
     *
     * @param syncManager The sync manager to read the events from.
     */
    public void updateEventsHashtable(GeneralSyncManager syncManager) {
        mSyncDbEventsHash = syncManager.getAllEvents();
    }

    /**
     * Adds listener which will be notified about changes in events.
     *
     * @param listener The event listener to add.
     */
    public void addEventsChangeListener(EventsChangeListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per change.
        if (listener != null && !mEventsChangeListeners.contains(listener)) {
            mEventsChangeListeners.add(listener);
        }
    }

    /**
     * Enables the database observers and starts listening for changes related to events.
     */
    public void enableEventObservers() {
        // Each observer is created and registered only once. Repeated calls do nothing until
        // disableEventObservers() has cleared the field. They are built with mHandler, so
        // onChange() runs on that handler's thread.
        if (mEventInsertContentObserver == null) {
            mEventInsertContentObserver = new EventInsertContentObserver(mHandler);
            mContentResolver.registerContentObserver(
                    HostAppService.NotificationInternal.ADDED_EVENT_URI, true,
                    mEventInsertContentObserver);
            if (Dbg.d()) {
                Dbg.d("Registered Event insert content observer");
            }
        }

        if (mEventUpdateContentObserver == null) {
            mEventUpdateContentObserver = new EventUpdateContentObserver(mHandler);
            mContentResolver.registerContentObserver(
                    HostAppService.NotificationInternal.UPDATED_EVENT_URI, true,
                    mEventUpdateContentObserver);
            if (Dbg.d()) {
                Dbg.d("Registered Event update content observer");
            }
        }

        if (mEventDeleteContentObserver == null) {
            mEventDeleteContentObserver = new EventDeleteContentObserver(mHandler);
            mContentResolver.registerContentObserver(
                    HostAppService.NotificationInternal.DELETED_EVENT_URI, true,
                    mEventDeleteContentObserver);
            if (Dbg.d()) {
                Dbg.d("Registered Event delete content observer");
            }
        }
    }

    /**
     * Disables the database observers and stops listening for changes related to events.
     */
    public void disableEventObservers() {
        // Setting the field to null lets a later enableEventObservers() register a fresh
        // observer.
        if (mEventInsertContentObserver != null) {
            mContentResolver.unregisterContentObserver(mEventInsertContentObserver);
            mEventInsertContentObserver = null;
            if (Dbg.d()) {
                Dbg.d("Unregistered Event insert content observer");
            }
        }

        if (mEventUpdateContentObserver != null) {
            mContentResolver.unregisterContentObserver(mEventUpdateContentObserver);
            mEventUpdateContentObserver = null;
            if (Dbg.d()) {
                Dbg.d("Unregistered Event update content observer");
            }
        }

        if (mEventDeleteContentObserver != null) {
            mContentResolver.unregisterContentObserver(mEventDeleteContentObserver);
            mEventDeleteContentObserver = null;
            if (Dbg.d()) {
                Dbg.d("Unregistered Event delete content observer");
            }
        }
    }

    /**
     * Posted rather than run directly, so the startup sync runs on the handler thread in sequence
     * with the observer callbacks.
     */
    public void startupSync() {
        mHandler.post(mStartupSyncRunner);
    }

    private final Runnable mStartupSyncRunner = new Runnable() {

        @Override
        public void run() {
            // On startup we detect added, updated and deleted events to make sure no events are
            // missed during downtime of the app
            onEventInserted(true);
            // Inserts run first so newly found events are already in the cache when updates are
            // compared and deletions pruned.
            onEventUpdated();
            onEventDeleted();
        }
    };

    /**
     * Both paths post the events to listeners. A startup call does a full sync capped at
     * STARTUP_COUNT_LIMIT new events per extension. Otherwise it fetches only IDs above
     * mLastSyncedEventId, capped at COUNT_LIMIT.
     */
    private void onEventInserted(boolean isStartup) {
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        String[] selectionArgsArray;
        boolean isFullSync = false;

        if (isStartup) {
            isFullSync = true;

            /*
             * Full sync: load all events from SmartConnect which don't already exist in the sync
             * DB. SQLite can't handle more than 999 variables, so only the first 999 events in the
             * sync DB are excluded.
             */
            Cursor cursor = mContentResolver.query(SyncData.Event.URI,
                    new String[] {
                        "event_id"
                    },
                    null,
                    null,
                    null);

            // With no synced events the selection stays empty, and loadEventsFromSmartConnect()
            // then gets a null selection and loads every provider event.
            if (cursor != null && cursor.getCount() > 0) {
                selection.append("_id NOT IN (");
                // The position check stops after 999 placeholders, the SQLite limit. Sync-DB
                // events beyond the first 999 are not excluded and come back from the provider
                // query.
                while (cursor.moveToNext() && cursor.getPosition() < SQLITE_MAX_VARIABLE_NUMBER) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("event_id"));
                    // Each ID adds "?,"; the trailing comma is cut afterwards. For example, three
                    // IDs give "_id NOT IN (?,?,?)".
                    selection.append("?" + ",");
                    selectionArgs.add(Integer.toString(id));
                }

                // Remove last comma
                selection.deleteCharAt(selection.length() - 1);

                selection.append(")");
                selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
                cursor.close();
            } else {
                // There were no events synced previously, just let selection and selectionArgs
                // be null
                if (cursor != null) {
                    cursor.close();
                }
                selectionArgsArray = null;
            }
        } else {
            // Only load the events that have a higher ID than the last synced one.
            selection.append("_id > ?");
            selectionArgs.add(Long.toString(mLastSyncedEventId));
            selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        // Load the events from SmartConnect which ID do not match previous ones which were inserted.
        final HashSet<Event> smartConnectEvents = new HashSet<Event>();
        // An empty builder is passed as a null selection, not an empty string.
        loadEventsFromSmartConnect(smartConnectEvents,
                selection.length() > 0 ? selection.toString() : null, selectionArgsArray);

        // -1 means nothing was loaded. It is never above the stored ID, so nothing is persisted in
        // that case.
        long highestSmartConnectId = -1;
        if (!smartConnectEvents.isEmpty()) {
            // Split the events into extension ID and loop over them.
            for (Event event : smartConnectEvents) {
                final long extensionId = event.getExtensionId();
                // New events are merged into the cached lists before trimming, so the limits below
                // apply to old and new events together.
                final List<Event> syncDbEvents = mSyncDbEventsHash.get(extensionId);
                if (syncDbEvents != null) {
                    syncDbEvents.add(event);
                } else {
                    List<Event> list = new ArrayList<Event>();
                    list.add(event);
                    mSyncDbEventsHash.put(extensionId, list);
                }

                // Keep note of the highest ID of the ones we will sync.
                if (event.getSmartConnectEventId() > highestSmartConnectId) {
                    highestSmartConnectId = event.getSmartConnectEventId();
                }
            }

            // Only the newest events per extension are kept, and only up to insertEventLimit of
            // them are inserted.
            int insertEventLimit;
            if (isFullSync) {
                insertEventLimit = STARTUP_COUNT_LIMIT;
            } else {
                insertEventLimit = COUNT_LIMIT;
            }

            if (Dbg.d()) {
                Dbg.d("Syncing up to %d events for each extension", insertEventLimit);
            }

            // Every cached extension is trimmed, not only those that received new events.
            final Iterator<List<Event>> iterator = mSyncDbEventsHash.values().iterator();
            while (iterator.hasNext()) {
                final List<Event> syncDbEvents = iterator.next();

                // Sort the events, newest first
                Collections.sort(syncDbEvents, mEventLastPublishedComparator);
                int size = syncDbEvents.size();

                // Events at index COUNT_LIMIT and beyond are the oldest after sorting. For
                // example, 33 cached events mean indices 30 to 32 are deleted.
                if (size > COUNT_LIMIT) {
                    // Copied because the subList view is cleared below; listeners must get the
                    // events before that happens.
                    ArrayList<Event> listToDelete = new ArrayList<Event>(syncDbEvents.subList(
                            COUNT_LIMIT, size));

                    if (Dbg.d()) {
                        Dbg.d("Deleting %d events because of newer found", listToDelete.size());
                    }

                    for (EventsChangeListener listener : mEventsChangeListeners) {
                        listener.onEventsDeleted(listToDelete);
                    }

                    // Clear the extra events from syncDb since we only want the newest ones.
                    syncDbEvents.subList(COUNT_LIMIT, size).clear();

                    // Remove the deleted events from add events list so we dont try to send
                    smartConnectEvents.removeAll(listToDelete);
                }

                // Ignore older events if there are too many
                size = syncDbEvents.size();
                // For a startup sync with 12 events in a list, indices 5 to 11 are ignored. Only
                // the 5 newest are sent.
                if (size > insertEventLimit) {
                    ArrayList<Event> listToIgnore = new ArrayList<Event>(syncDbEvents.subList(
                            insertEventLimit, size));

                    if (Dbg.d()) {
                        Dbg.d("Ignoring %d events because of insertEventLimit (%d)",
                                listToIgnore.size(), insertEventLimit);
                    }

                    // Ignored events that were never sent to the client (cid == -1) are dropped
                    // from the cache; the others stay.
                    List<Event> listToRemoveFromEventsCache = new ArrayList<Event>();
                    for (Event event : listToIgnore) {
                        // cid -1 is the value readSmartConnectEvent() gives every freshly read
                        // event.
                        if (event.getCid() == -1) {
                            listToRemoveFromEventsCache.add(event);
                        }
                    }

                    syncDbEvents.removeAll(listToRemoveFromEventsCache);

                    // Remove the ignored events from add events list so we dont try to send
                    smartConnectEvents.removeAll(listToIgnore);
                }
            }
        }

        // Listeners are called even when nothing was found. Each one gets its own copy of the set.
        if (Dbg.d())Dbg.d("Found " + smartConnectEvents.size() + " events to insert in sync DB");
        for (EventsChangeListener listener : mEventsChangeListeners) {
            listener.onEventsInserted(new ArrayList<Event>(smartConnectEvents), isFullSync);
        }

        // Remember the highest ID we have received to know which started point to use for queries
        if (highestSmartConnectId > mLastSyncedEventId) {
            // The highest ID covers every loaded event, including ones deleted or ignored above.
            // They are therefore not fetched again by the "_id > ?" query.
            setLastSyncedEventId(highestSmartConnectId);
        }
    }

    private void loadEventsFromSmartConnect(final HashSet<Event> smartConnectEvents,
            String selection, String[] selectionArgs) {

        String[] projection = getAllEventColumnsProjection();
        // The sort order is lost in the HashSet; ordering in the cache comes from
        // mEventLastPublishedComparator.
        final String sortOrder = "publishedTime DESC";
        Cursor cursor = mContentResolver.query(Notification.Event.URI, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The try is per row, so one bad row is reported and skipped while the rest
                    // are still read.
                    try {
                        final Event event = readSmartConnectEvent(cursor);
                        smartConnectEvents.add(event);
                    } catch (RuntimeException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e("Failed querying for new events.", e);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void onEventUpdated() {
        // Load all notifications from SmartConnect into a list.
        final HashSet<Event> smartConnectEvents = new HashSet<Event>();
        // Loads every provider event with all columns on each update notification.
        loadEventsFromSmartConnect(smartConnectEvents, null, null);

        // Loop over all the events above.
        final HashSet<Event> updatedEvents = new HashSet<Event>();
        for (Event smartConnectEvent : smartConnectEvents) {
            final long extensionId = smartConnectEvent.getExtensionId();
            final List<Event> syncDbEvents = mSyncDbEventsHash.get(extensionId);

            if (syncDbEvents != null) {
                for (Event syncDbEvent : syncDbEvents) {
                    // Check the Event from SmartConnect DB if it has been updated or not. If it
                    // was updated, add it to the list of updated events.
                    if (syncDbEvent.getSmartConnectEventId() == smartConnectEvent.getSmartConnectEventId()
                            && compareAndUpdateEvent(syncDbEvent, smartConnectEvent)) {
                        // compareAndUpdateEvent() has already copied the new values into the
                        // cached event. Listeners receive that cached object, not the provider
                        // copy.
                        updatedEvents.add(syncDbEvent);
                        break;
                    }
                }
            }
        }

        // Send the list of updated events.
        if (Dbg.d()) {
            Dbg.d("Found " + updatedEvents.size() + " events to update in sync DB");
        }
        for (EventsChangeListener listener : mEventsChangeListeners) {
            listener.onEventsUpdated(new ArrayList<Event>(updatedEvents));
        }
    }

    private void onEventDeleted() {
        // Load all notifications from SmartConnect into a list.
        //   Only smartConnectEventId and sourceId are interesting
        final List<Event> smartConnectEvents = new ArrayList<Event>();
        // Only the IDs are needed to detect deletions, so the other columns are not read.
        String[] projection = new String[] {
                "_id",
                "sourceId"
        };
        Cursor cursor = mContentResolver.query(Notification.Event.URI, projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        // A placeholder event that carries only the two IDs; it is used for
                        // matching and never cached.
                        final Event event = new Event(-1L);
                        event.setSmartConnectEventId(cursor.getLong(cursor.getColumnIndexOrThrow(
                                "_id")));
                        event.setSourceId(cursor.getLong(cursor.getColumnIndexOrThrow(
                                "sourceId")));
                        smartConnectEvents.add(event);
                    } catch (RuntimeException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e("Failed querying for new events.", e);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Loop through all mSyncDbEvents and remove any event that doesn't exist in
        // smartConnectEvents.
        final List<Event> deletedEvents = new ArrayList<Event>();
        // The cache is rebuilt rather than edited. An extension whose events were all deleted is
        // dropped from the map, and getEventsFromExtensionId() then returns an empty list.
        final Hashtable<Long, List<Event>> keptSyncDbEventsHash = new Hashtable<Long, List<Event>>();
        for (Map.Entry<Long, List<Event>> entry : mSyncDbEventsHash.entrySet()) {
            final List<Event> syncDbEvents = entry.getValue();
            // Kept events pass through a HashSet, so a list's newest-first order is not preserved
            // until the next insert sync sorts it again.
            final HashSet<Event> keptEvents = new HashSet<Event>();
            for (Event syncDbEvent : syncDbEvents) {
                boolean exists = false;
                for (Event smartConnectEvent : smartConnectEvents) {
                    // Each cached event is compared with every provider event, so the cost grows
                    // with the product of the two counts.
                    if (syncDbEvent.getSmartConnectEventId() == smartConnectEvent.getSmartConnectEventId()) {
                        exists = true;
                        keptEvents.add(syncDbEvent);
                        break;
                    }
                }
                if (!exists) {
                    deletedEvents.add(syncDbEvent);
                }
            }
            if (!keptEvents.isEmpty()) {
                final List<Event> eventsList = new ArrayList<Event>(keptEvents);
                keptSyncDbEventsHash.put(entry.getKey(), eventsList);
            }
        }
        // Replaced by reference, so the copy in getEventFromCid() sees either the old or the new
        // table.
        mSyncDbEventsHash = keptSyncDbEventsHash;

        if (Dbg.d()) {
            Dbg.d("Found " + deletedEvents.size() + " events to delete in sync DB");
        }

        for (EventsChangeListener listener : mEventsChangeListeners) {
            listener.onEventsDeleted(deletedEvents);
        }
    }

    private String[] getAllEventColumnsProjection() {
        // The message column is read through MESSAGE_ALIAS, so readSmartConnectEvent() must look
        // it up by the alias. SQLite positions start at 1, so a start of 0 yields at most 8999
        // characters.
        String [] projection = new String[] {
                "_id",
                "sourceId",
                "title",
                String.format(Locale.US,
                        "substr(%s, 0, %d) as %s",
                        "message",
                        9000,
                        MESSAGE_ALIAS),
                "publishedTime",
                "readStatus",
                "imageUri",
                "profile_image_uri",
                "display_name",
                "contacts_reference",
                "personal"
        };
        return projection;
    }

    private Event readSmartConnectEvent(Cursor cursor) {
        final long smartConnectEventId = cursor.getLong(cursor.getColumnIndexOrThrow(
                "_id"));
        final long sourceId = cursor.getLong(cursor.getColumnIndexOrThrow(
                "sourceId"));
        final long extensionId = getExtensionIdFromSource(sourceId);
        // New events carry cid -1 until a client assigns one.
        final int cid = -1;
        final int extensionCid = -1;
        final String title = cursor.getString(cursor.getColumnIndexOrThrow(
                "title"));
        final String message = cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE_ALIAS));
        final long publishTime = cursor.getLong(cursor.getColumnIndexOrThrow(
                "publishedTime"));
        final int readStatus = cursor.getInt(cursor.getColumnIndexOrThrow(
                "readStatus"));
        final String imageUri = cursor.getString(cursor.getColumnIndexOrThrow(
                "imageUri"));
        final String profileImageUri = cursor.getString(cursor.getColumnIndexOrThrow(
                "profile_image_uri"));
        final String displayName = cursor.getString(cursor.getColumnIndexOrThrow(
                "display_name"));
        final String contactsReference = cursor.getString(cursor.getColumnIndexOrThrow(
                "contacts_reference"));
        final int personal = cursor.getInt(cursor.getColumnIndexOrThrow("personal"));

        return new Event(
                -1L, extensionId, sourceId, smartConnectEventId,
                cid, extensionCid, title, message, publishTime,
                readStatus, imageUri, profileImageUri, displayName,
                contactsReference, personal);
    }

    /**
     * Returns -1 when no extension is found. Lookup order: the local cache, then ExtensionManager,
     * then the source package name resolved through the registration provider.
     */
    private long getExtensionIdFromSource(long sourceId) {
        long extensionId = -1L;
        Long sourceIdInHash = mExtensionIdHash.get(sourceId);
        if (sourceIdInHash != null) {
            extensionId = sourceIdInHash;
        } else {
            // First try the fast way using Extension manager
            Extension extension = mExtensionManager.getExtensionFromSource(sourceId);
            if (extension != null) {
                extensionId = extension.getId();
            } else {
                // If not found, lookup in SmartConnect DB
                Cursor cursor = mContentResolver.query(Notification.Source.URI,
                        new String [] { "packageName" },
                        "_id=?",
                        new String [] { Long.toString(sourceId) }, null);
                String packageName = null;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            try {
                                packageName = cursor.getString(cursor.getColumnIndexOrThrow(
                                        "packageName"));
                            } catch (RuntimeException e) {
                                Analytics.getInstance().sendCaughtException(e);
                                if (Dbg.e()) {
                                    Dbg.e("Failed querying for package name.", e);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // An empty or missing package name skips the second query and leaves -1.
                if (!TextUtils.isEmpty(packageName)) {
                    cursor = mContentResolver.query(Registration.Extension.URI,
                            new String[] { "_id" },
                            "packageName=?",
                            new String[] { packageName }, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                try {
                                    extensionId = cursor.getLong(cursor.getColumnIndexOrThrow(
                                            "_id"));
                                } catch (RuntimeException e) {
                                    Analytics.getInstance().sendCaughtException(e);
                                    if (Dbg.e()) {
                                        Dbg.e("Failed querying for extension ID.", e);
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }

            // Add to hash if found
            if (extensionId != -1L) {
                // A failed lookup is not cached, so later events from the same source retry it.
                mExtensionIdHash.put(sourceId, extensionId);
            }
        }
        return extensionId;
    }

    /**
     * Compare and update a event with the event data from the SmartConnect DB.
     *
     * @param Event the event already inserted.
     * @param EventToUpdate the event with updated data on it.
     * @return true if any value was updated.
     */
    private boolean compareAndUpdateEvent(Event Event, Event EventToUpdate) {
        boolean updated = false;

        if (!TextUtils.equals(Event.getTitle(), EventToUpdate.getTitle())) {
            Event.setTitle(EventToUpdate.getTitle());
            updated = true;
        }
        if (!TextUtils.equals(Event.getMessage(), EventToUpdate.getMessage())) {
            Event.setMessage(EventToUpdate.getMessage());
            updated = true;
        }
        if (!TextUtils.equals(Event.getProfileImageUri(),
                EventToUpdate.getProfileImageUri())) {
            Event.setProfileImageUri(EventToUpdate.getProfileImageUri());
            updated = true;
        }
        if (!TextUtils.equals(Event.getEventImageUri(), EventToUpdate.getEventImageUri())) {
            Event.setEventImageUri(EventToUpdate.getEventImageUri());
            updated = true;
        }
        if (!TextUtils.equals(Event.getDisplayName(), EventToUpdate.getDisplayName())) {
            Event.setDisplayName(EventToUpdate.getDisplayName());
            updated = true;
        }
        if (!TextUtils.equals(Event.getContactsReference(), EventToUpdate.getContactsReference())) {
            Event.setContactsReference(EventToUpdate.getContactsReference());
            updated = true;
        }
        if (Event.getPublishedTime() != EventToUpdate.getPublishedTime()) {
            Event.setPublishedTime(EventToUpdate.getPublishedTime());
            updated = true;
        }
        if (Event.isRead() != EventToUpdate.isRead()) {
            Event.setRead(EventToUpdate.isRead());
            updated = true;
        }
        if (Event.isPersonal() != EventToUpdate.isPersonal()) {
            Event.setPersonal(EventToUpdate.isPersonal());
            updated = true;
        }
        return updated;
    }

    /**
     * Sets the id of the last event that has been synced.
     *
     * @param id ID of an event.
     */
    private synchronized void setLastSyncedEventId(long id) {
        // The field updates at once; apply() writes the preference asynchronously.
        mLastSyncedEventId = id;
        final SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(LAST_SYNCED_EVENT_ID_KEY, mLastSyncedEventId);
        edit.apply();
    }

    public void reset(final GeneralSyncManager syncManager) {
        clear();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateEventsHashtable(syncManager);
            }
        });
    }

    private void clear() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doClear();
            }
        });
    }

    private void doClear() {
        // Reset so that the next insert sync starts from the first event ID.
        setLastSyncedEventId(0L);

        if (mSyncDbEventsHash != null) {
            mSyncDbEventsHash.clear();
        }
    }

    /**
     * Orders newest publishedTime first; equal times compare as 0. Collections.sort is stable, so
     * ties keep their list order.
     */
    private final Comparator<Event> mEventLastPublishedComparator = new Comparator<Event>() {
        @Override
        public int compare(Event arg0, Event arg1) {
            int ret = 0;
            if (arg1.getPublishedTime() < arg0.getPublishedTime())
                ret = -1;
            else if (arg1.getPublishedTime() > arg0.getPublishedTime())
                ret = 1;
            return ret;
        }
    };

    /**
     * Gets an event that match the passed cid.
     *
     * @param eventCid The cid that we want the event to have to be valid.
     * @return The event that match the passed cid.
     */
    public Event getEventFromCid(int eventCid) {
        // Copy the Hashtable, so that we get a snapshot of the contents of mSyncDbEventsHash at
        // this time.
        final Hashtable<Long, List<Event>> hashtableCopy = new Hashtable<Long, List<Event>>(
                mSyncDbEventsHash);
        // Only the table is copied; the per-extension lists inside it are still shared with the
        // cache.
        for (List<Event> events : hashtableCopy.values()) {
            for (Event event : events) {
                // The first match is returned. A cid of -1 matches any event not yet given a cid.
                if (event.getCid() == eventCid) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Gets a list of events that matches the passed extension id. If there is no event list for
     * the extension, returns an empty list instead
     *
     * @param extensionId The extension id to filter the events by
     * @return The Event list that matches the extension id
     */
    public List<Event> getEventsFromExtensionId(long extensionId) {
        final List<Event> list = mSyncDbEventsHash.get(extensionId);
        final ArrayList<Event> resultList;
        if (list == null) {
            if (Dbg.d()) {
                Dbg.w("EventManager: No event list found for extensionId: " + extensionId +
                        " Has hostapp finished setting up?");
            }
            resultList = new ArrayList<Event>();
        } else {
            // A copy, so callers can change the result without touching the cache.
            resultList = new ArrayList<Event>(list);
        }
        return resultList;
    }

    /**
     * Updates the value of 'read' for the passed event.
     * @param event The event to be updated.
     * @param isRead Boolean value which will update the 'read' value of the current event.
     */
    public void setEventRead(final Event event, final boolean isRead) {
        // Posted so the change happens on the handler thread that also runs the syncs reading this
        // flag.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                event.setRead(isRead);
            }
        });
    }

    private class SmartConnectContentObserver extends ContentObserver {

        /**
        * Creates a Smart Connect Content Observer.
        *
        * @param handler the handler.
        */
        protected SmartConnectContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Holds a wake lock for the duration of each sync triggered by a provider change.
         */
        protected void acquireLock() {
            WakeLockManager.getInstance(mContext).acquire(
                    WakeLockManager.PowerUser.SMART_CONNECT_CHANGE);
        }

        protected void releaseLock() {
            WakeLockManager.getInstance(mContext).release(
                    WakeLockManager.PowerUser.SMART_CONNECT_CHANGE);
        }
    }

    private class EventDeleteContentObserver extends SmartConnectContentObserver {

        public EventDeleteContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Dbg.d()) {
                Dbg.d("EventDeleteContentObserver detected change!");
            }

            acquireLock();
            onEventDeleted();
            releaseLock();
        }
    }

    private class EventUpdateContentObserver extends SmartConnectContentObserver {

        public EventUpdateContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Dbg.d()) {
                Dbg.d("EventUpdateContentObserver detected change!");
            }

            acquireLock();
            onEventUpdated();
            releaseLock();
        }
    }

    private class EventInsertContentObserver extends SmartConnectContentObserver {

        public EventInsertContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Dbg.d()) {
                Dbg.d("EventInsertContentObserver detected change!");
            }

            acquireLock();
            onEventInserted(false);
            releaseLock();
        }
    }

    /**
     * Interface which the listeners of the events change must implement.
     */
    public interface EventsChangeListener {
        /**
         * Notifies listener about events inserted into the system.
         *
         * @param events The collection of events inserted
         * @param startup true if the events were found by the startup sync.
         */
        void onEventsInserted(List<Event> events, boolean startup);

        /**
         * Notifies listener about updated events.
         *
         * @param events The collection of events updated
         */
        void onEventsUpdated(List<Event> events);

        /**
         * Notifies listener about events deleted from the system.
         *
         * @param events The collection of events deleted
         */
        void onEventsDeleted(List<Event> events);
    }

    public Handler getHandler() {
        return mHandler;
    }
}
